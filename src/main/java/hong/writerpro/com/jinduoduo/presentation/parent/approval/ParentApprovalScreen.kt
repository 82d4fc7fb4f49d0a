/*
 * Drives the parent's approval tab from ParentApprovalViewModel. The state is collected once, each
 * section renders one list from it, and each settle, approve or reject button passes its item's id
 * to a view-model method. Rejecting a check-in record needs a reason. For that, the route keeps
 * three local holders (target id, title and reason) that ParentApprovalContent can fill, and a
 * filled target opens a dialog drawn after the scrolling column. Confirming the dialog sends the
 * trimmed reason to rejectTask and clears the target, which closes it.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.approval

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import hong.writerpro.com.jinduoduo.core.toCoins
import hong.writerpro.com.jinduoduo.presentation.components.AppCard

/** The approval tab: check-ins to review, tasks to settle, the payout and the reward requests. */
@Composable
internal fun ParentApprovalRoute(viewModel: ParentApprovalViewModel = hiltViewModel()) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // These are held with remember, so they reset when this route leaves the composition; an empty
    // id means no dialog is open.
    val rejectTargetId = remember { mutableStateOf("") }
    val rejectTargetTitle = remember { mutableStateOf("") }
    val rejectReasonInput = remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("审核兑付", style = MaterialTheme.typography.headlineSmall)
        // Without children the column shows only the hint, and return@Column skips every section
        // below it, though the dialog check after the column still runs.
        if (!uiState.hasChildren) {
            Text("请先在家长中心添加孩子")
            return@Column
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Summaries are laid out side by side in one Row, one label per entry.
            uiState.summaries.forEach { Text("${it.title} ${it.value}") }
        }
        Text("待审核记录", style = MaterialTheme.typography.titleMedium)
        // The three holders are passed as MutableState, not as values, and nothing else in this
        // file sets a non-empty target, so only this call can open the reject dialog.
        ParentApprovalContent(
            uiState = uiState,
            onApproveTask = viewModel::approveTask,
            rejectTargetId = rejectTargetId,
            rejectTargetTitle = rejectTargetTitle,
            rejectReasonInput = rejectReasonInput,
        )
        Text("待结算", style = MaterialTheme.typography.titleMedium)
        uiState.pendingSettlements.forEach { settlement ->
            AppCard {
                Text(settlement.title, style = MaterialTheme.typography.titleSmall)
                Text("${settlement.principalText} · ${settlement.progressText} · ${settlement.completionRateText}")
                Text(settlement.payoutText)
                // Settling passes this settlement's id straight to the view model, with no
                // confirmation step.
                Button(onClick = { viewModel.settleTask(settlement.id) }) { Text("结算") }
            }
        }
        AppCard {
            // Read once into payout, so the three lines below all show the same snapshot.
            val payout = uiState.payout
            Text("兑付 · ${payout.childName} ${payout.childCode}", style = MaterialTheme.typography.titleSmall)
            Text("待兑付 ${payout.pendingValue} · 已兑付 ${payout.settledValue}")
            // The enable flag is taken from the state as is; this screen does not compute it.
            Button(onClick = viewModel::confirmPendingPayout, enabled = payout.canConfirm) { Text("确认兑付") }
        }
        Text("兑换申请", style = MaterialTheme.typography.titleMedium)
        // An empty list shows the placeholder, and the forEach below then draws nothing.
        if (uiState.rewardRequests.isEmpty()) Text("当前没有待处理的兑换申请")
        uiState.rewardRequests.forEach { request ->
            AppCard {
                Text("${request.item.title} · ${request.item.cost.toCoins()} 金币")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { viewModel.approveRewardRequest(request.id) }) { Text("同意兑换") }
                    OutlinedButton(onClick = { viewModel.rejectRewardRequest(request.id) }) { Text("拒绝兑换") }
                }
            }
        }
    }

    // The dialog is open while a record is targeted; confirm stays off until a reason is written.
    if (rejectTargetId.value.isNotEmpty()) {
        // Dismissing, by tapping outside or pressing Cancel, only clears the target id. The reason
        // text stays in its holder and shows again the next time the dialog opens.
        AlertDialog(
            onDismissRequest = { rejectTargetId.value = "" },
            title = { Text("驳回：${rejectTargetTitle.value}") },
            text = {
                OutlinedTextField(
                    value = rejectReasonInput.value,
                    onValueChange = { rejectReasonInput.value = it },
                    label = { Text("驳回原因") },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.rejectTask(rejectTargetId.value, rejectReasonInput.value.trim())
                        rejectTargetId.value = ""
                    },
                    enabled = rejectReasonInput.value.isNotBlank(),
                ) { Text("确认驳回") }
            },
            dismissButton = { TextButton(onClick = { rejectTargetId.value = "" }) { Text("取消") } },
        )
    }
}
