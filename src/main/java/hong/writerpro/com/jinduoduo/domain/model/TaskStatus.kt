/*
 * Enumerates task lifecycle states with Chinese display titles; the exhaustive when means any new
 * state must also get a title.
 */
package hong.writerpro.com.jinduoduo.domain.model

enum class TaskStatus {
    OFFERED,
    ACTIVE,
    PENDING,
    PENDING_SETTLEMENT,
    COMPLETED,
    ENDED,
    FAILED;

    val title: String
        get() = when (this) {
            OFFERED -> "待接受"
            ACTIVE -> "进行中"
            PENDING -> "待审核记录"
            PENDING_SETTLEMENT -> "待结算"
            COMPLETED -> "已完成"
            ENDED -> "已结束"
            FAILED -> "失败"
        }
}
