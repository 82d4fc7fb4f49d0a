/*
 * Renders one pending check-in as a card with its text, a row of proof thumbnails and approve and
 * reject buttons, plus a full-screen image viewer. Tapping a thumbnail stores its index and opens
 * the viewer, which starts from that index. Both pieces of viewer state are keyed on the record
 * id. Approve and reject go straight to the caller.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.approval

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import hong.writerpro.com.jinduoduo.presentation.components.AppCard
import hong.writerpro.com.jinduoduo.presentation.components.PreviewImage
import hong.writerpro.com.jinduoduo.presentation.components.ProofImageViewerDialogContent

/** One check-in awaiting review; a tapped proof photo opens large in the viewer dialog. */
@Composable
internal fun PendingRecordCard(
    record: PendingRecordUiState,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) {
    // Keyed on record.id so that when this call site gets a different record, the viewer starts
    // closed instead of carrying over an open dialog.
    var viewerOpen by remember(record.id) { mutableStateOf(false) }
    // Kept as a MutableIntState rather than a delegated var because the state object itself is
    // handed to the viewer, carrying the tapped index as its starting point.
    val viewerIndex = remember(record.id) { mutableIntStateOf(0) }
    AppCard {
        Text(record.title, style = MaterialTheme.typography.titleMedium)
        Text(record.principalText)
        Text(record.note)
        Text("${record.progressText} · ${record.nextProgressText}")
        if (record.hasPhoto) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each URL gets a 96 dp thumbnail, and the description numbers them from 1, so the
                // first photo reads as 凭证 1.
                record.proofImageUrls.forEachIndexed { index, url ->
                    PreviewImage(
                        model = url,
                        contentDescription = "${record.title} 凭证 ${index + 1}",
                        previewHeight = 96.dp,
                        onClick = {
                            viewerIndex.intValue = index
                            viewerOpen = true
                        },
                        modifier = Modifier.width(96.dp),
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onApprove) { Text("通过") }
            OutlinedButton(onClick = onReject) { Text("驳回") }
        }
    }
    if (viewerOpen) {
        // The same close lambda serves the dialog's dismiss request and the viewer content, so
        // either path clears viewerOpen. viewerIndex keeps its last value until a thumbnail is
        // tapped again.
        val close = { viewerOpen = false }
        Dialog(onDismissRequest = close) {
            Surface(color = Color.Black, shape = RoundedCornerShape(20.dp)) {
                ProofImageViewerDialogContent(record.proofImageUrls, record.title, close, viewerIndex)()
            }
        }
    }
}
