/*
 * Holds the fields for publishing a task; the supplementary check-in limit defaults to zero and
 * the source template to null.
 */
package hong.writerpro.com.jinduoduo.domain.model

data class TaskPublishDraft(
    val title: String,
    val category: TaskCategory,
    val principal: Double,
    val rewardRate: Double,
    val durationDays: Int,
    val supplementaryCheckinLimit: Int = 0,
    val sourceTemplateKey: String? = null,
)
