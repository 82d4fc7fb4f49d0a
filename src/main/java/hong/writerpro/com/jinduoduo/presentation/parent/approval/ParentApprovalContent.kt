/*
 * Lists the records awaiting approval as cards. Approving calls the callback at once with the
 * record's id. Rejecting makes no callback: it only writes the record's id, title and a blank
 * reason into states the caller owns, so the caller decides what to show and do with them.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.approval

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

@Composable
internal fun ParentApprovalContent(
    uiState: ParentApprovalUiState,
    onApproveTask: (String) -> Unit,
    rejectTargetId: MutableState<String>,
    rejectTargetTitle: MutableState<String>,
    rejectReasonInput: MutableState<String>
) {
    // Only pendingRecords is read here, so an empty list shows just the notice even when other
    // state is present.
    if (uiState.pendingRecords.isEmpty()) {
        Text("当前没有待审核记录")
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each handler is remembered with the record and the states it uses as keys, so it is
            // rebuilt only when one of them changes.
            uiState.pendingRecords.forEach { record ->
                val onApprove = remember(onApproveTask, record) {
                    { onApproveTask(record.id) }
                }
                // Opens the reject dialog for this record with an empty reason
                val onReject = remember(rejectTargetId, record, rejectTargetTitle, rejectReasonInput) {
                    {
                        rejectTargetId.value = record.id
                        rejectTargetTitle.value = record.title
                        rejectReasonInput.value = ""
                    }
                }
                PendingRecordCard(
                    record = record,
                    onApprove = onApprove,
                    onReject = onReject
                )
            }
        }
    }
}
