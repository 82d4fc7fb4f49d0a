/*
 * Six states that today's progress can be in, including no plan and retry.
 */
package hong.writerpro.com.jinduoduo.presentation.child.home

enum class ChildTodayProgressStatus {
    NO_PLAN,
    IDLE,
    IN_PROGRESS,
    WAITING_APPROVAL,
    COMPLETED,
    NEEDS_RETRY
}
