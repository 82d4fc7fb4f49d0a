/*
 * Names five report dimensions with fixed Chinese titles.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

internal enum class ReportDimensionUi {
    LEARNING,
    EXERCISE,
    READING,
    RESPONSIBILITY,
    PERSISTENCE;

    val title: String
        get() = when (this) {
            LEARNING -> "学习"
            EXERCISE -> "运动"
            READING -> "阅读"
            RESPONSIBILITY -> "责任感"
            PERSISTENCE -> "坚持力"
        }
}
