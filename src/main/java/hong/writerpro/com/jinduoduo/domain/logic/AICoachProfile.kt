/*
 * Holds a child's coaching profile, including seven-day activity figures, and derives an age band
 * from the age.
 */
package hong.writerpro.com.jinduoduo.domain.logic

import hong.writerpro.com.jinduoduo.domain.model.TaskCategory

data class AICoachProfile(
    val childName: String,
    val age: Int,
    val likesGames: Boolean,
    val goal: CoachGoal,
    val preferredStyle: CoachPreferenceStyle = CoachPreferenceStyle.BALANCED,
    val recentTaskCount7Days: Int = 0,
    val recentActiveDays7Days: Int = 0,
    val recentCompletionRate7Days: Double = 0.0,
    val recentDominantCategory7Days: TaskCategory? = null
) {
    /**
     * Bands are half-open ranges: age 8 gives EARLY_CHILDHOOD, 9 to 11 GRADE_SCHOOL, 14 PRE_TEEN,
     * and 15 or above TEEN.
     */
    val ageBand: CoachAgeBand
        get() = when {
            age < 9 -> CoachAgeBand.EARLY_CHILDHOOD
            age < 12 -> CoachAgeBand.GRADE_SCHOOL
            age < 15 -> CoachAgeBand.PRE_TEEN
            else -> CoachAgeBand.TEEN
        }
}
