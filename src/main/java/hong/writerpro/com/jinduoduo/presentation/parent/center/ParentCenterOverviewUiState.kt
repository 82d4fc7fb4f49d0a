/*
 * Immutable display data for one entry in the parent center overview, with an isSelected flag
 * marking the current entry.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.center

/**
 * All fields but completionRatio and isSelected are ready-made strings, and as a data class two
 * instances are equal only when every field matches.
 */
data class ParentCenterOverviewUiState(
    val id: String,
    val name: String,
    val childCode: String,
    val levelText: String,
    val rankTitle: String,
    val rankStarsText: String,
    val streakText: String,
    val completionRatio: Float,
    val completionText: String,
    val weeklyPlanText: String,
    val weeklyPlanBadgeText: String,
    val weeklyPlanTone: String,
    val creditTitle: String,
    val creditScoreText: String,
    val creditTone: String,
    val monthIncomeText: String,
    val isSelected: Boolean
)
