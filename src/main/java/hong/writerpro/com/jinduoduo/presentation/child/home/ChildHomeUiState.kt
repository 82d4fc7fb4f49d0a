/*
 * Holds everything the child home screen displays as one immutable value; each field has a
 * default, so a bare constructor call gives a usable empty state.
 */
package hong.writerpro.com.jinduoduo.presentation.child.home

/**
 * Most text arrives preformatted; latestMessage alone may be null.
 */
data class ChildHomeUiState(
    val greeting: String = "",
    val meta: String = "",
    val weeklyPlanSummary: String = "",
    val xp: Int = 0,
    val xpProgress: Float = 0f,
    val accounts: List<ChildHomeAccountUiState> = emptyList(),
    val todayStatusType: ChildTodayProgressStatus = ChildTodayProgressStatus.NO_PLAN,
    val todayStatus: String = "",
    val todayProgressCount: String = "",
    val todayExpected: String = "",
    val showTodayExpected: Boolean = false,
    val todaySubtitle: String = "",
    val todayProgressValue: Float = 0f,
    val quickTasks: List<ChildQuickTaskUiState> = emptyList(),
    val latestMessage: String? = null
)
