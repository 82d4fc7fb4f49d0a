/*
 * Holds one immutable record of recent task figures: counts, rates, a nullable dominant category
 * and per-category tallies.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

import hong.writerpro.com.jinduoduo.domain.model.TaskCategory

internal data class RecentBehaviorSnapshot(
    val totalTaskCount: Int,
    val activeDays: Int,
    val completionRate: Double,
    val dominantCategory: TaskCategory?,
    val gamifiedRatio: Double,
    val categoryCounts: Map<TaskCategory, Int>
)
