/*
 * Shows one task to the child and drives its two actions. One is accepting the task with a drawn
 * signature. The other is submitting a completion with a note, an optional compressed photo and an
 * optional supplementary-record draft. The route keeps all screen-local state in remembered
 * holders and passes them to the submit sheet, which writes them back. Acceptance turns the
 * strokes into a PNG through signaturePng; submission runs viewModel.submitTask from the sheet.
 * The supplementary sheet edits only the local draft, checked against the minimum date and limit
 * in the UI state.
 */
package hong.writerpro.com.jinduoduo.presentation.child.taskdetail

import android.graphics.Bitmap
import android.graphics.Paint
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import hong.writerpro.com.jinduoduo.core.ImageUploadPreparer
import hong.writerpro.com.jinduoduo.data.family.ProofImageUpload
import hong.writerpro.com.jinduoduo.presentation.components.AppCard
import hong.writerpro.com.jinduoduo.presentation.components.PreviewImage
import hong.writerpro.com.jinduoduo.ui.theme.JinWarmRed
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChildTaskDetailRoute(
    onBack: () -> Unit,
    viewModel: ChildTaskDetailViewModel = hiltViewModel()
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val contentResolver = LocalContext.current.contentResolver
    // Each stroke is an immutable list of points. Every drag move replaces the last element of
    // this state list, so the change is observed and the canvas redraws.
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    // The pad's pixel size is kept so the exported PNG matches the drawn coordinates. It stays
    // zero until the pad has been laid out.
    var padSize by remember { mutableStateOf(IntSize.Zero) }
    var showSubmitSheet by remember { mutableStateOf(false) }
    // These are plain MutableState holders rather than delegated properties, because the sheet
    // content receives the holders themselves and writes to them.
    val isSubmitting = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf("") }
    // These are remembered at route level, not inside the sheet, so the note, photo and draft
    // survive closing and reopening the submit sheet.
    val localProofSelection = remember { mutableStateOf<LocalProofSelection?>(null) }
    val supplementaryDraft = remember { mutableStateOf<LocalSupplementaryDraft?>(null) }
    val imageMessage = remember { mutableStateOf<String?>(null) }
    val isPreparingProofImage = remember { mutableStateOf(false) }
    val showSupplementarySheet = remember { mutableStateOf(false) }
    // The picked image is shrunk to an upload-sized JPEG off the main thread.
    val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // The preparing flag brackets the work. It is reset after both success and failure,
            // because runCatching absorbs the exception.
            isPreparingProofImage.value = true
            // Decoding and compressing run on the IO dispatcher. The result then updates state
            // back in the composition's scope, on the main thread.
            runCatching { withContext(Dispatchers.IO) { ImageUploadPreparer.prepare(contentResolver, uri) } }
                .onSuccess { prepared ->
                    localProofSelection.value = LocalProofSelection(uri, ProofImageUpload(prepared.bytes, prepared.mimeType))
                    // For example, a 1280×960 result of 245,760 bytes reports those dimensions,
                    // plus that byte count as formatted by ImageUploadPreparer.formatSize.
                    imageMessage.value = "已压缩为 ${prepared.width}×${prepared.height}，${ImageUploadPreparer.formatSize(prepared.bytes.size)}"
                }
                .onFailure { imageMessage.value = it.message ?: "图片处理失败" }
            isPreparingProofImage.value = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        TextButton(onClick = onBack) { Text("返回") }
        // A missing task shows only the back button and this notice. return@Column skips every
        // card and action below.
        if (uiState.isMissing) {
            Text("任务不存在或已被删除", style = MaterialTheme.typography.titleMedium)
            return@Column
        }
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(uiState.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text(uiState.statusText, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                Text(uiState.heroMetaText, style = MaterialTheme.typography.bodyMedium)
                uiState.heroSubtitle?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            }
        }
        // Four fact tiles, two per row, with each tile taking half the row through weight(1f).
        listOf(
            listOf("类别" to uiState.categoryTitle, "奖励率" to uiState.rateValueText),
            listOf("投入金币" to uiState.principalValueText, "周期" to uiState.durationValueText)
        ).forEach { tiles ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                tiles.forEach { (label, value) ->
                    AppCard(modifier = Modifier.weight(1f)) {
                        Column {
                            Text(label, style = MaterialTheme.typography.labelSmall)
                            Text(value, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("任务规则", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(uiState.completionSummaryText)
                uiState.supplementarySummaryText?.let { Text(it) }
                // This is the request in the view model's state. It is separate from the local
                // draft edited in the supplementary sheet.
                uiState.supplementaryRequest?.let { Text("已申请补记录：${it.date} · ${it.count} 次") }
                Text(uiState.ruleMetaText)
                Text(uiState.ruleRateText)
                uiState.policyRequirement?.let { Text(it.title) }
                Text(uiState.statusDescription)
                uiState.rejectionReason?.let { Text("退回原因：$it", color = JinWarmRed, fontWeight = FontWeight.Bold) }
            }
        }
        if (uiState.proofImageUrls.isNotEmpty()) {
            AppCard {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("已提交的照片", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    uiState.proofImageUrls.forEachIndexed { index, url ->
                        PreviewImage(model = url, contentDescription = "已提交照片 ${index + 1}", previewHeight = 180.dp, onClick = {})
                    }
                }
            }
        }
        // The message is hidden here while the submit sheet is open, because the sheet receives
        // the same holder.
        errorMessage.value?.takeIf { !showSubmitSheet }?.let { Text(it, color = JinWarmRed) }
        // The view model picks the single action shown: accept with a signature, open the submit
        // sheet, or nothing.
        when (uiState.action) {
            ChildTaskDetailAction.ACCEPT -> AppCard {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("请在下方签名后接受任务", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    SignaturePad(strokes = strokes, onSizeChanged = { padSize = it })
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { strokes.clear() }) { Text("重签") }
                        Button(
                            onClick = {
                                scope.launch {
                                    errorMessage.value = null
                                    // The size passed is the last one reported by the pad's
                                    // onSizeChanged. Only the failure branch is handled here; it
                                    // sets the error text, and the strokes stay on screen for
                                    // another try.
                                    viewModel.acceptTask(signaturePng(strokes.toList(), padSize))
                                        .onFailure { errorMessage.value = it.message ?: "接受失败，请稍后重试" }
                                }
                            },
                            enabled = strokes.isNotEmpty()
                        ) { Text("签名并接受") }
                    }
                }
            }
            ChildTaskDetailAction.SUBMIT -> Button(
                onClick = { errorMessage.value = null; showSubmitSheet = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = uiState.canEditTask
            ) { Text(uiState.submitButtonText) }
            ChildTaskDetailAction.NONE -> Unit
        }
    }

    if (showSubmitSheet) {
        // Dismissing only hides the sheet; the note, photo and draft are kept for the next time it
        // opens.
        ModalBottomSheet(onDismissRequest = { showSubmitSheet = false }) {
            // The sheet receives the state holders themselves, so it can edit the note, photo and
            // draft, set the submitting flag and open the supplementary sheet. onSubmitted closes
            // this sheet and clears the note, photo, draft and image message.
            TaskSubmissionSheetContent(
                canSubmit = uiState.canEditTask,
                scope = scope,
                isSubmittingState = isSubmitting,
                errorMessageState = errorMessage,
                onSubmit = viewModel::submitTask,
                noteState = note,
                localProofSelectionState = localProofSelection,
                supplementaryDraftState = supplementaryDraft,
                onSubmitted = {
                    showSubmitSheet = false
                    note.value = ""
                    localProofSelection.value = null
                    supplementaryDraft.value = null
                    imageMessage.value = null
                },
                uiState = uiState,
                imagePickerLauncher = imagePickerLauncher,
                imageMessageState = imageMessage,
                isPreparingProofImageState = isPreparingProofImage,
                showSupplementarySheetState = showSupplementarySheet,
            )
        }
    }
    // This block comes after the submit sheet's, so when both flags are set this sheet is composed
    // last. Dismissing it leaves the draft as it was; only onSave replaces the draft, and a null
    // save removes it.
    if (showSupplementarySheet.value) {
        ModalBottomSheet(onDismissRequest = { showSupplementarySheet.value = false }) {
            SupplementaryDraftSheetContent(
                uiState = uiState,
                draft = supplementaryDraft.value,
                onSave = {
                    supplementaryDraft.value = it
                    showSupplementarySheet.value = false
                }
            )
        }
    }
}

@Composable
private fun SignaturePad(strokes: MutableList<List<Offset>>, onSizeChanged: (IntSize) -> Unit) {
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(160.dp)
            .background(Color.White, RoundedCornerShape(12.dp))
            .border(1.dp, Color.Gray, RoundedCornerShape(12.dp))
            .onSizeChanged(onSizeChanged)
            .semantics { contentDescription = "签名板" }
            .pointerInput(Unit) {
                // Each drag starts a new stroke with its first point, and each move appends the
                // pointer's position to the last stroke. onDrag relies on onDragStart having added
                // that stroke first. The drag amount is ignored because positions are already
                // absolute within the pad.
                detectDragGestures(
                    onDragStart = { strokes.add(listOf(it)) },
                    onDrag = { change, _ -> strokes[strokes.lastIndex] = strokes.last() + change.position }
                )
            }
    ) {
        // Each stroke becomes its own path: moveTo for the first point, then lineTo for the rest.
        // This way separate strokes are never joined.
        strokes.forEach { stroke ->
            val path = Path()
            stroke.forEachIndexed { index, point -> if (index == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y) }
            // Width 6 and round caps match the Paint in signaturePng, so the PNG looks like the
            // pad.
            drawPath(path, Color.Black, style = Stroke(width = 6f, cap = StrokeCap.Round))
        }
    }
}

// Draws the strokes black on white at the pad's size and encodes them as the PNG that acceptTask keeps.
private fun signaturePng(strokes: List<List<Offset>>, size: IntSize): ByteArray {
    // Width and height are raised to at least 1 because Bitmap.createBitmap rejects zero sizes,
    // which is the case before the pad has been laid out. Points outside the bitmap are clipped.
    val bitmap = Bitmap.createBitmap(size.width.coerceAtLeast(1), size.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)
    // The white fill comes first because a new ARGB_8888 bitmap starts fully transparent.
    canvas.drawColor(android.graphics.Color.WHITE)
    val paint = Paint().apply {
        color = android.graphics.Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 6f
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }
    strokes.forEach { stroke ->
        val path = android.graphics.Path()
        stroke.forEachIndexed { index, point -> if (index == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y) }
        canvas.drawPath(path, paint)
    }
    // PNG is lossless, so the quality argument 100 has no effect on the output.
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}

@Composable
private fun SupplementaryDraftSheetContent(
    uiState: ChildTaskDetailUiState,
    draft: LocalSupplementaryDraft?,
    onSave: (LocalSupplementaryDraft?) -> Unit
) {
    // The valid window runs from the state's supplementaryMinDate to today, with both ends
    // included, as the comparisons below check.
    val today = LocalDate.now()
    // The fields start from the existing draft when there is one; otherwise they start from
    // today's date, a count of 1 and the draft's note or nothing. They are remembered without
    // keys, so typed text is kept while the sheet stays open.
    var dateText by remember { mutableStateOf((draft?.date ?: today).toString()) }
    var countText by remember { mutableStateOf((draft?.count ?: 1).toString()) }
    var noteText by remember { mutableStateOf(draft?.note.orEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("申请补记录", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text("可补 ${uiState.supplementaryMinDate} 至 $today 之间的记录，最多 ${uiState.supplementaryLimit} 次")
        // The date is typed as text and later read by LocalDate.parse. That accepts only the ISO
        // year-month-day form, with two-digit month and day.
        OutlinedTextField(value = dateText, onValueChange = { dateText = it }, label = { Text("补记录日期（yyyy-MM-dd）") })
        OutlinedTextField(value = countText, onValueChange = { countText = it }, label = { Text("补记录次数") })
        OutlinedTextField(value = noteText, onValueChange = { noteText = it }, label = { Text("补记录说明") })
        error?.let { Text(it, color = JinWarmRed) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The withdraw button appears only when a draft exists, and it saves null to drop the
            // draft.
            if (draft != null) {
                TextButton(onClick = { onSave(null) }) { Text("撤销补记录") }
            }
            Button(onClick = {
                val date = runCatching { LocalDate.parse(dateText.trim()) }.getOrNull()
                val count = countText.trim().toIntOrNull()
                error = when {
                    date == null || date < uiState.supplementaryMinDate || date > today -> "请填写 ${uiState.supplementaryMinDate} 至 $today 之间的日期"
                    count == null || count !in 1..uiState.supplementaryLimit -> "补记录次数需在 1 到 ${uiState.supplementaryLimit} 之间"
                    else -> null
                }
                if (error == null && date != null && count != null) {
                    // The note is saved as typed, without trimming.
                    onSave(LocalSupplementaryDraft(date, count, noteText))
                }
            }) { Text("保存补记录") }
        }
    }
}
