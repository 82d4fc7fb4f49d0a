/*
 * Names two task creation modes, each mapping through an exhaustive when to a fixed title and
 * hint.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.editor

enum class ParentTaskCreationModeUi {
    SMART,
    MANUAL;

    val title: String
        get() = when (this) {
            SMART -> "智能生成"
            MANUAL -> "手动创建"
        }

    val hint: String
        get() = when (this) {
            SMART -> "选择重点目标后，先生成推荐方案，再决定是否继续微调。"
            MANUAL -> ""
        }
}
