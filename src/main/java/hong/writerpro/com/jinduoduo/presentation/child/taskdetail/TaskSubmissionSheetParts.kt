/*
 * Small Compose building blocks for a child's task submission sheet, plus two plain mappers from
 * local draft state to request types. SubmissionSurface, SubmissionSection and SubmissionNotice
 * take a ColumnScope lambda or text and only lay it out, and the chips and labels only display
 * values. ProofImageUploadCta holds no state of its own. The caller owns the LocalProofSelection
 * and the enabled flag and receives the pick and clear events, so the widget changes only when the
 * caller passes a new selection. buildProofImageUploads and buildSupplementaryCheckinRequest turn
 * that same local state into ProofImageUpload and SupplementaryCheckinRequest values.
 */
package hong.writerpro.com.jinduoduo.presentation.child.taskdetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hong.writerpro.com.jinduoduo.data.family.ProofImageUpload
import hong.writerpro.com.jinduoduo.domain.model.SupplementaryCheckinRequest
import hong.writerpro.com.jinduoduo.presentation.components.PreviewImage
import hong.writerpro.com.jinduoduo.ui.theme.JinPrimary

@Composable
internal fun SubmissionSurface(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = JinPrimary.copy(alpha = 0.08f),
    ) {
        // The caller's lambda runs directly as this Column's content, so its children get the 14dp
        // inset and 8dp gaps with no extra wrapper.
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
internal fun TaskLatestSubmissionChip(latestSubmission: String?) {
    // A null submission emits nothing; the chip's onClick is empty, so it only displays the text.
    latestSubmission?.let { AssistChip(onClick = {}, label = { Text(it) }) }
}

@Composable
internal fun TaskRuleChipsRow(uiState: ChildTaskDetailUiState) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The policy chip appears only when a requirement is set and the rate chip is always
        // shown, so the row holds one or two chips.
        uiState.policyRequirement?.let { AssistChip(onClick = {}, label = { Text(it.title) }) }
        AssistChip(onClick = {}, label = { Text(uiState.ruleRateText) })
    }
}

@Composable
internal fun SubmissionSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text = title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        content()
    }
}

/**
 * The newline makes a two-line label; for option 3 the result is "本次记录" over "3 次".
 */
internal fun progressOptionText(option: Int): String = "本次记录\n$option 次"

@Composable
internal fun ProofImageUploadCta(
    localProofSelection: LocalProofSelection?,
    enabled: Boolean,
    message: String?,
    requiredSlots: Int,
    onPickImage: () -> Unit,
    onClearImage: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = "本次提交 1 张照片（任务要求至少 $requiredSlots 张）",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // With no selection only the pick button shows; once a photo is chosen, the preview and
        // the replace and remove buttons take its place.
        if (localProofSelection == null) {
            OutlinedButton(onClick = onPickImage, enabled = enabled) { Text("选择照片") }
        } else {
            // Tapping the preview calls onPickImage as well, the same as the replace button.
            PreviewImage(model = localProofSelection.uri, contentDescription = "已选照片", previewHeight = 160.dp, onClick = onPickImage)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onPickImage, enabled = enabled) { Text("换一张") }
                TextButton(onClick = onClearImage, enabled = enabled) { Text("移除照片") }
            }
        }
    }
}

@Composable
internal fun SubmissionNotice(title: String, message: String, color: Color = JinPrimary) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = color.copy(alpha = 0.1f)) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(text = title, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            Text(text = message, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun ButtonLoadingLabel() {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
        Text(text = "提交中...", style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * The result is always a one-element list holding the selection's single upload.
 */
internal fun buildProofImageUploads(selection: LocalProofSelection): List<ProofImageUpload> = listOf(selection.upload)

/**
 * A null draft yields a null request, so no supplementary check-in is built.
 */
internal fun buildSupplementaryCheckinRequest(draft: LocalSupplementaryDraft?): SupplementaryCheckinRequest? =
    draft?.toRequest()
