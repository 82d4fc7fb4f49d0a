/*
 * Three suggestion modes with fixed Chinese titles and subtitles.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

internal enum class SuggestionPresentationModeUi {
    STARTER,
    OBSERVING,
    PERSONALIZED;

    /**
     * Both getters use an exhaustive when, so a new mode needs both a title branch and a subtitle
     * branch.
     */
    val title: String
        get() = when (this) {
            STARTER -> "起步建议"
            OBSERVING -> "观察建议"
            PERSONALIZED -> "个性建议"
        }

    val subtitle: String
        get() = when (this) {
            STARTER -> "当前样本较少，先建立基础节奏。"
            OBSERVING -> "先继续收集近 7 天行为信号，再逐步加码。"
            PERSONALIZED -> "已结合近期任务、完成率和偏好生成。"
        }
}
