package hong.writerpro.com.jinduoduo.data.family

import hong.writerpro.com.jinduoduo.core.DateTimeUtils
import hong.writerpro.com.jinduoduo.data.cloud.FamilyCloudRepository
import hong.writerpro.com.jinduoduo.domain.logic.TaskRules
import hong.writerpro.com.jinduoduo.domain.model.CheckinRecordStatus
import hong.writerpro.com.jinduoduo.domain.model.EvidenceRequirement
import hong.writerpro.com.jinduoduo.domain.model.SupplementaryCheckinRequest
import hong.writerpro.com.jinduoduo.domain.model.TaskStatus
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class InMemoryFamilyRepository @Inject constructor(
    private val cloudRepository: FamilyCloudRepository
) : FamilyRepository {
    private var boundFamilyCode: String? = null

    override suspend fun submitTaskForReview(
        taskId: String,
        proofNote: String,
        completedCheckins: Int,
        proofImages: List<ProofImageUpload>,
        supplementaryRequest: SupplementaryCheckinRequest?
    ) {
        // One timestamp drives the today check, submittedAt and updatedAt, so they always agree.
        val now = DateTimeUtils.nowIso()
        val task = currentTasks().firstOrNull { it.id == taskId } ?: return
        // Only an ACTIVE task with no record today may be submitted; anything else returns without
        // error.
        if (task.status != TaskStatus.ACTIVE || TaskRules.hasRecordedTaskToday(task, now)) return
        val decision = TaskRules.evidenceDecision(task, currentChild().creditScore)
        if (proofImages.isEmpty() && decision.requirement == EvidenceRequirement.REQUIRED) {
            error("这项任务需要上传照片后再提交")
        }
        val updatedUrls = if (proofImages.isEmpty()) {
            emptyList()
        } else {
            val familyCode = boundFamilyCode
            // The cloud state and family binding are checked only when there are images to upload.
            if (!cloudRepository.isEnabled() || familyCode.isNullOrBlank()) {
                error("当前云端同步未启用，暂时无法上传照片")
            }
            // Uploads run before any state change, so a thrown or null upload result aborts the
            // whole submission. Object names are "<taskId>-1", "<taskId>-2", and so on. Duplicate
            // returned URLs are collapsed.
            proofImages.mapIndexed { index, upload ->
                val objectName = "$taskId-${index + 1}"
                runCatching {
                    cloudRepository.uploadProofImage(
                        familyCode,
                        objectName,
                        upload.bytes,
                        upload.mimeType
                    )
                }.getOrElse { throwable ->
                    error(throwable.message ?: "图片上传失败，请稍后重试")
                } ?: error("图片上传失败，请稍后重试")
            }.distinct()
        }
        val primaryProofImageUrl = updatedUrls.firstOrNull()
        val normalizedProofImageUrls = sanitizeProofImageUrls(updatedUrls, primaryProofImageUrl)
        // Remaining reportable progress, floored at 0. For example, max 10 with 8 approved leaves
        // 2; if 10 are already approved, submission fails.
        val maxManualCheckins = maxOf(task.maxReportableCheckins - task.approvedCheckins, 0)
        if (maxManualCheckins <= 0) error("当前任务已没有可上报进度")
        // Clamps the supplementary count into 0..effectiveSupplementaryLimit. A null or
        // non-positive request becomes 0, and the request is dropped below.
        val normalizedSupplementaryCount = minOf(
            maxOf(supplementaryRequest?.count ?: 0, 0),
            task.effectiveSupplementaryLimit
        )
        val normalizedSupplementaryRequest = supplementaryRequest
            ?.takeIf { normalizedSupplementaryCount > 0 }
            ?.copy(
                count = normalizedSupplementaryCount,
                note = supplementaryRequest?.note?.trim()?.takeIf { it.isNotBlank() }
            )
        // Completed plus supplementary, capped at what remains. For example, 3 + 1 with 2
        // remaining gives 2 pending; negative completed counts as 0.
        val normalizedPending = minOf(
            maxOf(completedCheckins, 0) + normalizedSupplementaryCount,
            maxManualCheckins
        )
        if (normalizedPending <= 0) error("当前任务已没有可上报进度")
        val normalizedNote = proofNote.trim().ifEmpty {
            defaultProofNote(normalizedProofImageUrls.isNotEmpty(), decision)
        }
        val pendingTask = task.copy(
            status = TaskStatus.PENDING,
            pendingCheckins = normalizedPending,
            supplementaryRequest = normalizedSupplementaryRequest,
            note = normalizedNote,
            proofImageUrl = primaryProofImageUrl,
            proofImageUrls = normalizedProofImageUrls,
            submittedAt = now,
            updatedAt = now,
            checkinStatus = CheckinRecordStatus.PENDING,
            rejectReason = null,
            estimatedCoins = estimatedIncrementalCoins(task, normalizedPending)
        )

        // With no photo and auto-approval allowed, the task is approved at once and never shown as
        // pending.
        if (proofImages.isEmpty() && decision.canAutoApproveWithoutPhoto) {
            approveTaskLocally(pendingTask, now)
        } else {
            replaceCurrentTask(taskId) { pendingTask }
        }
        publishState(now)
    }

    override suspend fun approveTask(taskId: String) {
        val now = DateTimeUtils.nowIso()
        val task = currentTasks().firstOrNull { it.id == taskId } ?: return
        if (task.status != TaskStatus.PENDING) return
        approveTaskLocally(task, now)
        publishState(now)
    }

    override suspend fun rejectTask(taskId: String, reason: String) {
        val now = DateTimeUtils.nowIso()
        val task = currentTasks().firstOrNull { it.id == taskId } ?: return
        if (task.status != TaskStatus.PENDING) return
        val normalizedReason = reason.trim()
        if (normalizedReason.isBlank()) error("请先填写拒绝理由")

        val previousApprovedCheckins = task.approvedCheckins
        replaceCurrentTask(taskId) {
            it.copy(
                status = TaskStatus.ACTIVE,
                lastApprovedCheckins = previousApprovedCheckins.takeIf { count -> count > 0 },
                pendingCheckins = null,
                supplementaryRequest = null,
                note = null,
                proofImageUrl = null,
                proofImageUrls = emptyList(),
                submittedAt = null,
                reviewedAt = now,
                checkinStatus = CheckinRecordStatus.REJECTED,
                rejectReason = normalizedReason,
                estimatedCoins = 0.0
            )
        }

        // Each rejection costs 2 credit points, floored at 0; for example, 1 becomes 0.
        updateCurrentChild {
            it.copy(
                creditScore = (it.creditScore - 2).coerceAtLeast(0)
            )
        }

        publishState(now)
    }
}
