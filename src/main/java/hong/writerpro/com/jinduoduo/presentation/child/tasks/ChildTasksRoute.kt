/*
 * Renders the child's task list screen. The view model's state is collected with the lifecycle,
 * split into six status groups, and each group is drawn as a card of ChildTaskRow entries. Taps on
 * a row or on its photo report the task id through onTaskClick, while accepting an offered task
 * goes straight to the view model's acceptTask. The screen itself keeps no state.
 */
package hong.writerpro.com.jinduoduo.presentation.child.tasks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import hong.writerpro.com.jinduoduo.domain.model.TaskStatus
import hong.writerpro.com.jinduoduo.presentation.components.AppCard
import hong.writerpro.com.jinduoduo.presentation.components.PreviewImage
import hong.writerpro.com.jinduoduo.ui.theme.JinWarmRed

@Composable
fun ChildTasksRoute(
    onTaskClick: (String) -> Unit,
    viewModel: ChildTasksViewModel = hiltViewModel()
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and each
    // new state recomposes the whole list.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("我的任务", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // The pair order fixes the card order, from offered through ended, and every status gets a
        // card even when its list is empty.
        listOf(
            TaskStatus.OFFERED to uiState.offeredTasks,
            TaskStatus.ACTIVE to uiState.activeTasks,
            TaskStatus.PENDING to uiState.pendingTasks,
            TaskStatus.PENDING_SETTLEMENT to uiState.pendingSettlementTasks,
            TaskStatus.COMPLETED to uiState.completedTasks,
            TaskStatus.ENDED to uiState.endedTasks
        ).forEach { (status, tasks) ->
            AppCard { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The header carries the count, so a status with 3 tasks reads as its title
                // followed by （3）.
                Text("${status.title}（${tasks.size}）", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                if (tasks.isEmpty()) {
                    Text("暂无", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Each row's accept lambda captures that task's id, so the view model receives the
                // id of the row whose button was pressed.
                tasks.forEach { task ->
                    ChildTaskRow(task, onTaskClick, onAccept = { viewModel.acceptTask(task.id) })
                }
            } }
        }
    }
}

@Composable
private fun ChildTaskRow(task: ChildTaskItemUiState, onTaskClick: (String) -> Unit, onAccept: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onTaskClick(task.id) }
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the text column take all the width the accept button leaves over.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(task.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Text("${task.categoryTitle} · ${task.statusText}", style = MaterialTheme.typography.labelMedium)
            Text("${task.rowMetaText} · ${task.rewardRateText}", style = MaterialTheme.typography.bodySmall)
            Text("已完成 ${task.historicalProgressCheckins}/${task.plannedCheckins} 次", style = MaterialTheme.typography.bodySmall)
            // Each optional line is drawn only when its field is non-null, so rows vary in height.
            task.rejectionReason?.let { Text("退回原因：$it", color = JinWarmRed, style = MaterialTheme.typography.bodySmall) }
            task.endReason?.let { Text("结束原因：$it", style = MaterialTheme.typography.bodySmall) }
            task.proofNote?.let { Text("说明：$it", style = MaterialTheme.typography.bodySmall) }
            // The submit hint is hidden when the task is already recorded today, even if
            // submitButtonText is set.
            task.submitButtonText?.takeIf { !task.alreadyRecordedToday }?.let {
                Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            }
        }
        // Only offered tasks get an accept button.
        if (task.status == TaskStatus.OFFERED) {
            Button(onClick = onAccept) { Text("接受") }
        }
    }
    // The photo is emitted after the Row as a sibling in the caller's Column, so it sits below the
    // row and outside its clickable area; its own onClick opens the same task.
    task.proofPreviewUrl?.let { url ->
        PreviewImage(model = url, contentDescription = "${task.title} 照片", previewHeight = 120.dp, onClick = { onTaskClick(task.id) })
    }
}
