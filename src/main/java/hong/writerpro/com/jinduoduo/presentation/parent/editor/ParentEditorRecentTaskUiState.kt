/*
 * Carries one recent task for display, pairing raw principal and status with preformatted text,
 * plus flags enabling the cancel and end actions.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.editor

import hong.writerpro.com.jinduoduo.domain.model.TaskStatus

data class ParentEditorRecentTaskUiState(
    val id: String,
    val title: String,
    val categoryTitle: String,
    val durationDays: Int,
    val principal: Double,
    val principalText: String,
    val status: TaskStatus,
    val statusText: String,
    val metaText: String,
    val canCancel: Boolean,
    val canEnd: Boolean
)
