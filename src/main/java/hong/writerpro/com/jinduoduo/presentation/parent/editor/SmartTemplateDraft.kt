/*
 * Holds one smart template's raw values: its category, principal and reward rate as doubles, a
 * duration in whole days, and a supplementary check-in count.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.editor

import hong.writerpro.com.jinduoduo.domain.model.TaskCategory

internal data class SmartTemplateDraft(
    val id: String,
    val title: String,
    val summary: String,
    val category: TaskCategory,
    val principal: Double,
    val rewardRate: Double,
    val durationDays: Int,
    val supplementaryCheckins: Int,
    val sourceTemplateKey: String
)
