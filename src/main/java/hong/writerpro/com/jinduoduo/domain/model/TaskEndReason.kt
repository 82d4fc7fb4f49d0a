/*
 * Enumerates reasons for ending a task, each giving a Chinese display title via an exhaustive
 * when.
 */
package hong.writerpro.com.jinduoduo.domain.model

enum class TaskEndReason {
    GOAL_ADJUSTED,
    CHILD_RESISTANCE,
    SCHEDULE_CHANGED;

    val title: String
        get() = when (this) {
            GOAL_ADJUSTED -> "目标已调整"
            CHILD_RESISTANCE -> "孩子想先暂停"
            SCHEDULE_CHANGED -> "时间安排变化"
        }
}
