/*
 * Renders the parent task editor: a message card above a scrolling form, followed by the end-task
 * dialog. The form holds child selection and coin balances, a deposit entry, a manual or smart
 * creation section and the recent tasks list. All data comes from ParentTaskEditorViewModel's
 * state, and every edit goes back through its methods. The screen itself only holds whether the
 * category menu is open and which task is being ended. The file-level opt-in covers the FlowRow
 * rows used throughout.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package hong.writerpro.com.jinduoduo.presentation.parent.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import hong.writerpro.com.jinduoduo.presentation.components.AppCard
import hong.writerpro.com.jinduoduo.domain.model.TaskEndReason
import hong.writerpro.com.jinduoduo.domain.model.TaskEndSettlement

/** The task editor tab: child and balances, deposit, manual or smart creation, recent tasks. */
@Composable
internal fun ParentTaskEditorRoute(viewModel: ParentTaskEditorViewModel = hiltViewModel()) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Plain remember rather than rememberSaveable, so an open menu or end dialog closes after a
    // configuration change.
    var showCategoryMenu by remember { mutableStateOf(false) }
    // A non-null id shows EndTaskDialog for that task.
    var endTaskId by remember { mutableStateOf<String?>(null) }

    // The message stays above the scrolling form, so it is seen wherever the action was taken.
    Column(modifier = Modifier.fillMaxSize()) {
        uiState.message?.let { message ->
            AppCard(modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp)) {
                Text(message)
                TextButton(onClick = viewModel::clearMessage) { Text("知道了") }
            }
        }
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("发布任务", style = MaterialTheme.typography.headlineSmall)
            // With no children, return@Column stops the column after the heading and this hint,
            // skipping the rest of the form. The message card above still shows.
            if (!uiState.hasChildren) {
                Text("请先在家长中心添加孩子")
                return@Column
            }
            AppCard {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    uiState.children.forEach { child ->
                        FilterChip(
                            selected = child.id == uiState.currentChildId,
                            onClick = { viewModel.selectChild(child.id) },
                            label = { Text("${child.title}（${child.subtitle}）") },
                        )
                    }
                }
                Text("${uiState.childName} · ${uiState.childCode} · ${uiState.childAgeText}")
                Text("可用金币 ${uiState.availableCoinsText} · 计划中 ${uiState.reservedCoinsText} · 待兑付 ${uiState.pendingCoinsText}")
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The deposit text lives in the view model. recordGuaranteeDeposit takes no
                    // argument, so it works from that stored input.
                    OutlinedTextField(
                        value = uiState.depositAmountInput,
                        onValueChange = viewModel::updateDepositAmountInput,
                        label = { Text("录入金币") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    Button(onClick = viewModel::recordGuaranteeDeposit) { Text("录入") }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Manual is always selectable; any other mode's chip is enabled only when
                // supportsSmartCreation is true.
                ParentTaskCreationModeUi.entries.forEach { mode ->
                    FilterChip(
                        selected = mode == uiState.creationMode,
                        onClick = { viewModel.setCreationMode(mode) },
                        enabled = mode == ParentTaskCreationModeUi.MANUAL || uiState.supportsSmartCreation,
                        label = { Text(mode.title) },
                    )
                }
            }
            if (!uiState.supportsSmartCreation) {
                Text("智能生成为付费版功能，升级会员后可用", color = MaterialTheme.colorScheme.error)
            }
            if (uiState.creationMode == ParentTaskCreationModeUi.MANUAL) {
                AppCard {
                    // Picking a category both updates the view model and closes the menu, because
                    // CategoryMenuItems leaves closing to its callback.
                    ManualEditorSectionContent(
                        uiState = uiState,
                        onManualTitleChange = viewModel::updateManualTitle,
                        onShowCategoryMenu = { showCategoryMenu = it },
                        showCategoryMenu = showCategoryMenu,
                        onManualCategoryChange = {
                            viewModel.updateManualCategory(it)
                            showCategoryMenu = false
                        },
                    ).Content()
                    ManualEditorSections(
                        uiState = uiState,
                        onManualPrincipalChange = viewModel::updateManualPrincipal,
                        onManualRewardRateChange = viewModel::updateManualRewardRate,
                        onManualDurationChange = viewModel::updateManualDuration,
                        onManualSupplementaryChange = viewModel::updateManualSupplementary,
                    )
                    Text("预计兑付 ${uiState.expectedPayoutText}")
                    uiState.challengeLimitHint?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    Button(onClick = viewModel::publishManualTask, enabled = uiState.canPublishManualTask) {
                        Text("发布计划")
                    }
                }
            } else {
                SmartCreationSection(uiState, viewModel)
            }
            Text("最近任务", style = MaterialTheme.typography.titleMedium)
            // Cancel goes straight to the view model, while ending first records the id and waits
            // for the dialog. Each task's content object is invoked at once.
            uiState.recentTasks.forEach { task ->
                RecentTaskContent(task, onCancelTask = viewModel::cancelRecentTask, onEndTask = { endTaskId = it })()
            }
        }
    }

    // The view model is called before endTaskId is cleared. Clearing it removes the dialog along
    // with its local choices.
    endTaskId?.let { taskId ->
        EndTaskDialog(
            onDismiss = { endTaskId = null },
            onConfirm = { reason, settlement, encouragement ->
                viewModel.endRecentTask(taskId, reason, settlement, encouragement)
                endTaskId = null
            },
        )
    }
}

/**
 * Goal chips and the generate button call the view model. Each listed template can be ticked,
 * copied into the manual form or published on its own, and the ticked ones can be published
 * together.
 */
@Composable
private fun SmartCreationSection(uiState: ParentTaskEditorUiState, viewModel: ParentTaskEditorViewModel) {
    AppCard {
        Text(uiState.creationHint)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CoachGoalUi.entries.forEach { goal ->
                FilterChip(
                    selected = goal == uiState.smartGoal,
                    onClick = { viewModel.updateSmartGoal(goal) },
                    label = { Text(goal.title) },
                )
            }
        }
        Text(uiState.smartLibraryCountText, style = MaterialTheme.typography.bodySmall)
        Text(uiState.smartFormulaText, style = MaterialTheme.typography.bodySmall)
        Button(onClick = viewModel::generateSmartPlan) { Text("生成推荐方案") }
        uiState.smartTemplates.forEach { template ->
            Row(verticalAlignment = Alignment.Top) {
                // The checkbox ignores the new value and toggles by id, so the view model's
                // isSelected alone decides the tick.
                Checkbox(checked = template.isSelected, onCheckedChange = { viewModel.toggleSmartTemplate(template.id) })
                Column(Modifier.weight(1f)) {
                    Text(template.title, style = MaterialTheme.typography.titleSmall)
                    Text(template.summary, style = MaterialTheme.typography.bodySmall)
                    Text(
                        "${template.categoryTitle} · ${template.principalText} · ${template.rewardText} · " +
                            "${template.durationText} · ${template.supplementaryText} · 预计兑付 ${template.expectedPayoutText}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row {
                        TextButton(onClick = { viewModel.fillManualFromTemplate(template.id) }) { Text("填入手动") }
                        TextButton(onClick = { viewModel.publishSmartTemplateNow(template.id) }) { Text("立即发布") }
                    }
                }
            }
        }
        // Enabled by canPublishSelectedSmart; the label shows selectedSmartCount.
        Button(onClick = viewModel::publishSelectedSmartTemplates, enabled = uiState.canPublishSelectedSmart) {
            Text("发布已选（${uiState.selectedSmartCount}）")
        }
    }
}

/**
 * The choices reset to GOAL_ADJUSTED and REFUND_ONLY each time the dialog opens, because their
 * state is plain remember and the dialog leaves composition when it closes.
 */
@Composable
private fun EndTaskDialog(
    onDismiss: () -> Unit,
    onConfirm: (TaskEndReason, TaskEndSettlement, String) -> Unit,
) {
    var reason by remember { mutableStateOf(TaskEndReason.GOAL_ADJUSTED) }
    var settlement by remember { mutableStateOf(TaskEndSettlement.REFUND_ONLY) }
    var encouragement by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("结束计划") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TaskEndReason.entries.forEach {
                        FilterChip(selected = it == reason, onClick = { reason = it }, label = { Text(it.title) })
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TaskEndSettlement.entries.forEach {
                        FilterChip(selected = it == settlement, onClick = { settlement = it }, label = { Text(it.title) })
                    }
                }
                // The amount field appears only for ENCOURAGEMENT. The typed text is kept
                // regardless, and onConfirm receives it unparsed whatever settlement is chosen.
                if (settlement == TaskEndSettlement.ENCOURAGEMENT) {
                    OutlinedTextField(
                        value = encouragement,
                        onValueChange = { encouragement = it },
                        label = { Text("鼓励金") },
                        singleLine = true,
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(reason, settlement, encouragement) }) { Text("确认结束") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
