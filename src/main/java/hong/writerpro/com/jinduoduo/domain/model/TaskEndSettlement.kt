/*
 * Names two ways to settle an ended task, each with a Chinese title.
 */
package hong.writerpro.com.jinduoduo.domain.model

enum class TaskEndSettlement {
    REFUND_ONLY,
    ENCOURAGEMENT;

    val title: String
        get() = when (this) {
            REFUND_ONLY -> "仅退回计划金币"
            ENCOURAGEMENT -> "退回并追加鼓励金"
        }
}
