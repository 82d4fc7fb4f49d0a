/*
 * Bundles six separate lists of task item states, each empty by default, so a state built without
 * arguments holds no tasks; copy can replace one list alone.
 */
package hong.writerpro.com.jinduoduo.presentation.child.tasks

data class ChildTasksUiState(
    val offeredTasks: List<ChildTaskItemUiState> = emptyList(),
    val activeTasks: List<ChildTaskItemUiState> = emptyList(),
    val pendingTasks: List<ChildTaskItemUiState> = emptyList(),
    val pendingSettlementTasks: List<ChildTaskItemUiState> = emptyList(),
    val completedTasks: List<ChildTaskItemUiState> = emptyList(),
    val endedTasks: List<ChildTaskItemUiState> = emptyList(),
)
