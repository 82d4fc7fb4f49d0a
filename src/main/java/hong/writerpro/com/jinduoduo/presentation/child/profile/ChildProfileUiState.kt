/*
 * Immutable profile screen state; each text field defaults to empty, numbers to zero and
 * milestones to an empty list, while nextLevel starts at 1, so a default instance is renderable.
 */
package hong.writerpro.com.jinduoduo.presentation.child.profile

data class ChildProfileUiState(
	val name: String = "",
	val meta: String = "",
	val xp: Int = 0,
	val xpProgress: Float = 0f,
	val currentRankTitle: String = "",
	val rankProgressText: String = "",
	val weeklyPlanValueText: String = "",
	val starsText: String = "",
	val rankHintText: String = "",
	val levelHintText: String = "",
	val streakText: String = "",
	val nextLevel: Int = 1,
	val remainingXpToNextLevel: Int = 0,
	val streakMilestones: List<StreakMilestoneUiState> = emptyList()
)
