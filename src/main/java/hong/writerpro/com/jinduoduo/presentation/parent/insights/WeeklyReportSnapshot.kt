/*
 * Holds one week's progress counts and attention flags, and works out completion ratios and a
 * count of raised flags each time they are read.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

import hong.writerpro.com.jinduoduo.domain.model.TaskCategory

internal data class WeeklyReportSnapshot(
    val periodText: String,
    val status: WeeklyStatus,
    val goalProgress: Int,
    val goalTarget: Int,
    val planCompleted: Int,
    val planTotal: Int,
    val streakDays: Int,
    val activeDays: Int,
    val completedTaskCount: Int,
    val pendingReviewCount: Int,
    val topCategory: TaskCategory?,
    val remainingGoalCount: Int,
    val daysRemaining: Int,
    val needsPlanSetup: Boolean,
    val needsPaceAttention: Boolean,
    val needsGoalAttention: Boolean,
    val needsActivityAttention: Boolean,
    val needsReviewAttention: Boolean
) {
    /**
     * A target of zero or less gives 0.0 rather than dividing by zero; 3 of 4 gives 0.75, and
     * progress past the target gives more than 1.0.
     */
    val goalRate: Double
        get() = if (goalTarget > 0) goalProgress.toDouble() / goalTarget else 0.0

    /**
     * Uses the same zero guard as goalRate, for plan items.
     */
    val planRate: Double
        get() = if (planTotal > 0) planCompleted.toDouble() / planTotal else 0.0

    /**
     * Number of needs flags that are true, from 0 to 5.
     */
    val attentionCount: Int
        get() = listOf(
            needsPlanSetup,
            needsPaceAttention,
            needsGoalAttention,
            needsActivityAttention,
            needsReviewAttention
        ).count { it }

    /**
     * A zero target never counts as achieved, whatever the progress.
     */
    fun isGoalAchieved(): Boolean = goalTarget > 0 && goalProgress >= goalTarget
}
