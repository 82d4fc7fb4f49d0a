/*
 * Immutable task blueprint holding category, growth dimension, principal, reward rate, duration,
 * supplementary check-in limit, stage, tags and a gamified flag.
 */
package hong.writerpro.com.jinduoduo.domain.logic

import hong.writerpro.com.jinduoduo.domain.model.TaskCategory

data class TaskTemplate(
    val libraryKey: String,
    val title: String,
    val category: TaskCategory,
    val dimension: GrowthDimension,
    val principal: Double,
    val rewardRate: Double,
    val durationDays: Int,
    val supplementaryCheckinLimit: Int,
    val stage: Int,
    val tags: List<String>,
    val isGamified: Boolean = false
)
