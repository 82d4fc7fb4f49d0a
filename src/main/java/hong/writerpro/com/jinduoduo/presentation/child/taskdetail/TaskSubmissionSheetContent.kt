/*
 * Renders the scrollable body of the task check-in sheet: a title, chips for the latest submission
 * and the task rules, a note field, progress chips, a proof-photo picker, notices, a submit button
 * and an optional link for supplementary records. All mutable state is hoisted. The caller passes
 * MutableState holders, and this composable reads and writes them, so the values are shared with
 * the image-picker result handler and the supplementary sheet. Submitting runs in the caller's
 * coroutine scope. It turns the local photo selection and the supplementary draft into upload and
 * request objects, awaits onSubmit, and then either calls onSubmitted or shows the failure
 * message.
 */
package hong.writerpro.com.jinduoduo.presentation.child.taskdetail

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import hong.writerpro.com.jinduoduo.data.family.ProofImageUpload
import hong.writerpro.com.jinduoduo.domain.model.SupplementaryCheckinRequest
import hong.writerpro.com.jinduoduo.ui.theme.JinPrimary
import hong.writerpro.com.jinduoduo.ui.theme.JinWarmRed
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on ColumnScope so it can only be placed inside a caller's Column. canSubmit is a gate
 * decided by the caller, and this function adds its own checks for photo preparation and in-flight
 * submission on top of it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.TaskSubmissionSheetContent(
    canSubmit: Boolean,
    scope: CoroutineScope,
    isSubmittingState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    onSubmit: suspend (String, List<ProofImageUpload>, SupplementaryCheckinRequest?) -> Result<Unit>,
    noteState: MutableState<String>,
    localProofSelectionState: MutableState<LocalProofSelection?>,
    supplementaryDraftState: MutableState<LocalSupplementaryDraft?>,
    onSubmitted: () -> Unit,
    uiState: ChildTaskDetailUiState,
    imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    imageMessageState: MutableState<String?>,
    isPreparingProofImageState: MutableState<Boolean>,
    showSupplementarySheetState: MutableState<Boolean>,
) {
    // The by-delegation writes straight into the caller's holders, so every assignment below is
    // visible outside this composable. supplementaryDraft is a val because this content only reads
    // the draft, and the supplementary sheet owns its edits.
    var isSubmitting by isSubmittingState
    var errorMessage by errorMessageState
    var note by noteState
    var localProofSelection by localProofSelectionState
    val supplementaryDraft by supplementaryDraftState
    var imageMessage by imageMessageState
    var isPreparingProofImage by isPreparingProofImageState
    var showSupplementarySheet by showSupplementarySheetState
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = "打卡记录",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
        SubmissionSurface {
            TaskLatestSubmissionChip(latestSubmission = uiState.latestSubmission)
            TaskRuleChipsRow(uiState = uiState)
            Text(
                text = "每次打卡都会留下孩子、进度和审核状态",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The note lives in noteState, so it is kept across recompositions. The Done action only
        // clears focus, which hides the keyboard, and it does not submit.
        SubmissionSection("完成说明") {
            val focusManager = LocalFocusManager.current
            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = {
                    Text(
                        text = "下次可以更注意什么？",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                shape = MaterialTheme.shapes.large,
            )
        }
        SubmissionSection("完成进度") {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A chip is selected when its option equals the current submission progress. All
                // chips are disabled when the task cannot be edited.
                uiState.progressOptions.forEach { option ->
                    val selected = option == uiState.submissionProgress.checkins
                    // Tapping a chip does not change local state. It calls
                    // uiState.onProgressChange, and the chip appears selected only after uiState
                    // comes back with the new submissionProgress.checkins.
                    FilterChip(
                        selected = selected,
                        onClick = { uiState.onProgressChange(option) },
                        label = {
                            Text(
                                text = progressOptionText(option),
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                textAlign = TextAlign.Center,
                                maxLines = 2,
                                minLines = 2,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        },
                        modifier = Modifier.defaultMinSize(minWidth = 86.dp, minHeight = 44.dp),
                        enabled = uiState.canEditTask,
                    )
                }
            }
        }
        SubmissionSection("上传照片") {
            // requiredSlots is never below 1 and follows the larger of the two counts. For
            // example, proofImageCount 0 with requiredProofImageCount 3 gives 3, and 0 with 0
            // gives 1. Clearing resets the selection, the message and the preparing flag together,
            // so the submit button is no longer blocked by an unfinished preparation.
            ProofImageUploadCta(
                localProofSelection = localProofSelection,
                enabled = uiState.canEditTask,
                message = imageMessage,
                requiredSlots = max(1, max(uiState.proofImageCount, uiState.requiredProofImageCount)),
                onPickImage = { imagePickerLauncher.launch("image/*") },
                onClearImage = {
                    localProofSelection = null
                    imageMessage = null
                    isPreparingProofImage = false
                },
            )
        }
        // The notices appear only for non-blank text. The ?: "" is needed because a delegated
        // property cannot be smart-cast after the null check.
        if (!imageMessage.isNullOrBlank()) {
            SubmissionNotice("图片准备", imageMessage ?: "")
        }
        if (!errorMessage.isNullOrBlank()) {
            SubmissionNotice("提交提醒", errorMessage ?: "", JinWarmRed)
        }
        // Disabling while isSubmitting is true blocks a second tap from starting a parallel
        // submission while onSubmit is still suspended.
        Button(
            onClick = {
                scope.launch {
                    // Any stale message is cleared at the start of each attempt, so an earlier
                    // failure does not stay on screen.
                    errorMessage = null
                    // The selection is copied to a local val so the null check smart-casts it. The
                    // value being uploaded then cannot change if the photo is cleared while the
                    // coroutine runs.
                    val selection = localProofSelection
                    if (selection == null) {
                        errorMessage = "请先准备一张照片"
                        return@launch
                    }
                    // The flag is raised only after the photo check passes, so a missing photo
                    // returns at once without showing the loading label.
                    isSubmitting = true
                    val result = onSubmit(
                        note,
                        buildProofImageUploads(selection),
                        buildSupplementaryCheckinRequest(supplementaryDraft),
                    )
                    // The flag is lowered before the result is handled, so after a failure the
                    // button is enabled again next to the error notice.
                    isSubmitting = false
                    // When the failure's throwable has no message, a generic retry text is shown
                    // instead.
                    result
                        .onSuccess { onSubmitted() }
                        .onFailure { errorMessage = it.message ?: "提交失败，请稍后重试" }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            enabled = canSubmit && !isPreparingProofImage && !isSubmitting,
            shape = RoundedCornerShape(999.dp),
        ) {
            if (isSubmitting) {
                ButtonLoadingLabel()
            } else {
                Text(
                    text = "提交打卡",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // The supplementary link appears only when the task allows a positive number of
        // supplementary records. Its label reads as "apply" when no draft exists and as "modify"
        // once one does.
        if (uiState.supplementaryLimit > 0) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Tapping only sets showSupplementarySheet. The caller watches that flag to open
                // the separate sheet that fills supplementaryDraftState.
                Text(
                    text = if (supplementaryDraft == null) "申请补记录" else "修改补记录",
                    modifier = Modifier.clickable { showSupplementarySheet = true },
                    color = JinPrimary,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // This line appears only after a draft has been saved and shows how many records
                // that draft requests. The same draft is turned into the request that goes out
                // with the next submission.
                supplementaryDraft?.let { draft ->
                    Text(
                        text = "本次已申请 ${draft.count} 次补记录",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
