/*
 * Turns the repository's shared family state into display state for one child task, and forwards
 * the child's accept and submit actions. The task id is read once from the navigation arguments.
 * Each emission of familyState runs through mapState, which finds that task among the active tasks
 * and builds its labels, progress text and button rules. submitTask reads the latest uiState value
 * to check the photo requirement before it calls the repository. Both actions wrap their
 * repository calls in Result but let coroutine cancellation propagate.
 */
package hong.writerpro.com.jinduoduo.presentation.child.taskdetail

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import hong.writerpro.com.jinduoduo.core.DateTimeUtils
import hong.writerpro.com.jinduoduo.core.toCoins
import hong.writerpro.com.jinduoduo.data.family.FamilyRepository
import hong.writerpro.com.jinduoduo.data.family.ProofImageUpload
import hong.writerpro.com.jinduoduo.domain.model.CheckinRecordStatus
import hong.writerpro.com.jinduoduo.domain.model.EvidenceRequirement
import hong.writerpro.com.jinduoduo.domain.model.FamilyCloudState
import hong.writerpro.com.jinduoduo.domain.model.GrowthTask
import hong.writerpro.com.jinduoduo.domain.model.SupplementaryCheckinRequest
import hong.writerpro.com.jinduoduo.domain.model.TaskStatus
import java.time.LocalDate
import javax.inject.Inject
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class ChildTaskDetailViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val familyRepository: FamilyRepository
) : ViewModel() {
    /**
     * A missing taskId argument throws, so the screen cannot be opened without one.
     */
    private val taskId = checkNotNull(savedStateHandle.get<String>(ChildTaskDetailDestination.taskIdArg))

    /**
     * The upstream stays collected for 5 seconds after the last subscriber leaves, so a short
     * configuration change does not restart it. Until the first mapping arrives, collectors see a
     * default ChildTaskDetailUiState.
     */
    val uiState: StateFlow<ChildTaskDetailUiState> = familyRepository.familyState
        .map(::mapState)
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = ChildTaskDetailUiState()
        )

    suspend fun acceptTask(
        signaturePngData: ByteArray
    ): Result<Unit> {
        // runCatching turns every thrown exception into Result.failure; coroutine cancellation
        // is thrown on.
        return runCatching { familyRepository.acceptTask(taskId, signaturePngData) }
            .onFailure { if (it is CancellationException) throw it }
    }

    suspend fun submitTask(
        note: String,
        proofImages: List<ProofImageUpload>,
        supplementaryRequest: SupplementaryCheckinRequest? = null
    ): Result<Unit> {
        // This is a snapshot of the last mapped state; if nothing has been collected yet, it is
        // the stateIn initial value.
        val currentState = uiState.value
        // Only REQUIRED with no images fails here; RECOMMENDED and OPTIONAL pass an empty list
        // through. Because policyRequirement is null for any task that is not ACTIVE, this check
        // never fails for those tasks.
        if (currentState.policyRequirement == EvidenceRequirement.REQUIRED && proofImages.isEmpty()) {
            return Result.failure(IllegalStateException("这项任务需要先选择照片后才能提交。"))
        }

        return runCatching {
            familyRepository.submitTaskForReview(
                taskId,
                note,
                1,
                proofImages,
                supplementaryRequest
            )
        }.onFailure { if (it is CancellationException) throw it }
    }

    private fun mapState(state: FamilyCloudState): ChildTaskDetailUiState {
        // A task that is not in activeTasks yields a state marked missing, with every other field
        // left at its default.
        val task = state.activeTasks.firstOrNull { it.id == taskId }
            ?: return ChildTaskDetailUiState(isMissing = true)
        val decision = familyRepository.evidenceDecision(task)
        // A reason is kept only when the trimmed review note is non-blank and the last record was
        // REJECTED. A note of "  " on a rejected record gives null.
        val rejectedReason = task.lastRecordReviewNote
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.takeIf { task.lastRecordStatus == CheckinRecordStatus.REJECTED }
        // When a rejection reason exists, the today check is skipped and treated as false. The
        // child can then edit an ACTIVE task again, and the button reads "重新提交".
        val hasRecordedToday = if (rejectedReason != null) false else familyRepository.hasRecordedTaskToday(task)
        val plannedCheckins = task.effectivePlannedCheckins
        // Capped at the plan: 12 approved against 10 planned shows "10/10".
        val approvedCount = task.approvedCheckins.coerceAtMost(plannedCheckins)
        // completionRate is a fraction. For example, 0.456 becomes 45.6, which rounds to 46; any
        // result above 100 is clamped to 100.
        val completionPercent = (task.completionRate * 100).roundToInt().coerceIn(0, 100)
        return ChildTaskDetailUiState(
            isMissing = false,
            taskId = task.id,
            title = task.title,
            category = task.category,
            status = task.status,
            statusText = when {
                // A rejection is checked first, so it overrides the PENDING label.
                rejectedReason != null -> "待重新提交"
                task.status == TaskStatus.PENDING -> "待家长审核"
                else -> task.status.title
            },
            heroMetaText = "${task.category.title} · ${task.durationDays} 天",
            heroSubtitle = when {
                // OFFERED is checked before the rejection, so an offered task always shows the
                // signing prompt.
                task.status == TaskStatus.OFFERED -> "先签一笔，再开始执行这项成长计划。"
                rejectedReason != null -> "家长已退回上次记录，请修改后重新提交。"
                else -> null
            },
            categoryTitle = task.category.title,
            rateValueText = "${(task.rewardRate * 100).roundToInt()}%",
            principalValueText = task.principal.toCoins(),
            durationValueText = "${task.durationDays} 天",
            completionSummaryText = "已完成 $approvedCount/$plannedCheckins 次（完成率 $completionPercent%）",
            supplementarySummaryText = if (task.effectiveSupplementaryLimit > 0) {
                "本周期可补打卡 ${task.effectiveSupplementaryLimit} 次，最多可上报 ${task.maxReportableCheckins} 次"
            } else {
                null
            },
            ruleMetaText = "投入金币 ${task.principal.toInt()} · 周期 ${task.durationDays} 天",
            ruleRateText = "奖励 ${(task.rewardRate * 100).roundToInt()}%",
            statusDescription = statusDescription(task),
            policyRequirement = if (task.status == TaskStatus.ACTIVE) decision.requirement else null,
            alreadyRecordedToday = hasRecordedToday,
            action = when (task.status) {
                TaskStatus.OFFERED -> ChildTaskDetailAction.ACCEPT
                TaskStatus.ACTIVE -> ChildTaskDetailAction.SUBMIT
                else -> ChildTaskDetailAction.NONE
            },
            submitButtonText = when {
                rejectedReason != null -> "重新提交"
                else -> submitButtonText(decision.requirement, hasRecordedToday)
            },
            plannedCheckins = plannedCheckins,
            historicalProgressCheckins = (task.completedCheckins ?: 0).coerceAtLeast(0).coerceAtMost(plannedCheckins),
            supplementaryLimit = task.effectiveSupplementaryLimit,
            supplementaryRequest = task.supplementaryRequest,
            supplementaryMinDate = resolveSupplementaryMinDate(task),
            rejectionReason = rejectedReason,
            latestSubmission = task.lastRecordStatus?.let {
                // Covers the three record statuses; when there is no last record, the whole value
                // is null.
                when (it) {
                    CheckinRecordStatus.PENDING -> "上次记录：待审核"
                    CheckinRecordStatus.APPROVED -> "上次记录：已通过"
                    CheckinRecordStatus.REJECTED -> "上次记录：已退回"
                }
            },
            canEditTask = task.status == TaskStatus.ACTIVE && !hasRecordedToday,
            proofImageUrls = task.allProofImageUrls,
            requiredProofImageCount = if (decision.requirement == EvidenceRequirement.REQUIRED) 1 else 0
        )
    }

    /**
     * Having recorded today takes precedence over the requirement label.
     */
    private fun submitButtonText(requirement: EvidenceRequirement, hasRecordedToday: Boolean): String {
        if (hasRecordedToday) {
            return "今日已记录"
        }
        return when (requirement) {
            EvidenceRequirement.REQUIRED -> "去打卡（需传图）"
            EvidenceRequirement.RECOMMENDED -> "去打卡（建议传图）"
            EvidenceRequirement.OPTIONAL -> "去打卡（可不传图）"
        }
    }

    private fun statusDescription(task: GrowthTask): String {
        return when (task.status) {
            TaskStatus.OFFERED -> "待接受"
            TaskStatus.ACTIVE -> {
                // This test looks at the record status alone, so a rejection with a blank note
                // still shows the resubmission text, even though rejectedReason is null in that
                // case.
                if (task.lastRecordStatus == CheckinRecordStatus.REJECTED) {
                    "家长已退回上次记录，请查看原因后重新提交"
                } else {
                    "进行中"
                }
            }
            TaskStatus.PENDING -> "已提交，等待家长审核"
            TaskStatus.PENDING_SETTLEMENT -> "到期兑付"
            TaskStatus.COMPLETED -> "已完成"
            // Falls back to the generic ended text when the reason is blank or null.
            TaskStatus.ENDED -> normalizeEndReason(task.endReason) ?: "已结束"
            TaskStatus.FAILED -> "失败"
        }
    }

    /**
     * The start date is taken from the acceptance time, then the creation time, then today; an
     * unparseable value falls through to the next one. A future date is clamped to today, so an
     * acceptedAt of tomorrow yields today.
     */
    private fun resolveSupplementaryMinDate(task: GrowthTask): LocalDate {
        val today = LocalDate.now()
        val acceptedDate = DateTimeUtils.parse(task.acceptedAt)?.toLocalDate()
        val createdDate = DateTimeUtils.parse(task.createdAt)?.toLocalDate()
        val baseDate = acceptedDate ?: createdDate ?: today
        return if (baseDate > today) today else baseDate
    }

    /**
     * Several Chinese and English aliases map onto three display labels, and a blank or null
     * reason gives null. Matching uses the trimmed text, but an unrecognized reason is returned
     * exactly as it was passed in.
     */
    private fun normalizeEndReason(reason: String?): String? {
        return when (reason?.trim()) {
            "目标已调整", "目标调整", "GOAL_ADJUSTED" -> "目标已调整"
            "家庭安排变化", "时间安排变化", "SCHEDULE_CHANGED" -> "时间安排变化"
            "孩子当前抗拒", "孩子想先暂停", "CHILD_RESISTANCE" -> "孩子想先暂停"
            "" , null -> null
            else -> reason
        }
    }
}
