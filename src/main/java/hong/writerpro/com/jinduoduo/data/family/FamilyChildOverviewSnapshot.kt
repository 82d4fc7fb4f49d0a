/*
 * Per-child summary figures: completion ratio, weekly plan counts, month income and whether any
 * record exists.
 */
package hong.writerpro.com.jinduoduo.data.family

data class FamilyChildOverviewSnapshot(
    val childId: String,
    val completionRatio: Double,
    val weeklyPlanCompletedCount: Int,
    val weeklyPlanTotalCount: Int,
    val monthIncome: Double,
    val hasPerformanceRecord: Boolean
)
