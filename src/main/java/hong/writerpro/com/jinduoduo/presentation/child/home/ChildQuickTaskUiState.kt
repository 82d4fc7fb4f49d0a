/*
 * Immutable value for one quick task, pairing a display status string with a typed TaskStatus and
 * its TaskCategory.
 */
package hong.writerpro.com.jinduoduo.presentation.child.home

import hong.writerpro.com.jinduoduo.domain.model.TaskCategory
import hong.writerpro.com.jinduoduo.domain.model.TaskStatus

data class ChildQuickTaskUiState(
    val id: String,
    val title: String,
    val meta: String,
    val category: TaskCategory,
    val status: String,
    val statusType: TaskStatus
)
