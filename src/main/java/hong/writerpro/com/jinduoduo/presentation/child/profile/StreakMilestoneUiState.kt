/*
 * Holds one streak milestone row: its day count, XP reward, claimed flag and target flag.
 */
package hong.writerpro.com.jinduoduo.presentation.child.profile

data class StreakMilestoneUiState(
    val day: Int,
    val xp: Int,
    val isReached: Boolean,
    val isCurrentTarget: Boolean,
)
