/*
 * Lists four coaching goals, each mapped by an exhaustive when to a fixed display title.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.editor

enum class CoachGoalUi {
    HABIT,
    FOCUS,
    CONFIDENCE,
    BALANCE;

    val title: String
        get() = when (this) {
            HABIT -> "习惯养成"
            FOCUS -> "专注提升"
            CONFIDENCE -> "表达自信"
            BALANCE -> "均衡成长"
        }
}
