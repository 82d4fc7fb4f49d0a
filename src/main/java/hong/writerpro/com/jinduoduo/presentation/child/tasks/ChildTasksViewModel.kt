/*
 * Turns the repository's shared family state into per-status task lists for a child's screen, and
 * passes accept and submit actions back to the repository. Each familyState emission is split by
 * TaskStatus into six lists. Every task goes through mapTask, and active, pending and ended tasks
 * then have some fields overwritten by their own mapper. The resulting StateFlow stays live for
 * five seconds after its last collector leaves.
 */
package hong.writerpro.com.jinduoduo.presentation.child.tasks

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel

import hong.writerpro.com.jinduoduo.core.DateTimeUtils
import hong.writerpro.com.jinduoduo.data.family.FamilyRepository
import hong.writerpro.com.jinduoduo.data.family.ProofImageUpload
import hong.writerpro.com.jinduoduo.domain.model.CheckinRecordStatus
import hong.writerpro.com.jinduoduo.domain.model.EvidenceRequirement
import hong.writerpro.com.jinduoduo.domain.model.GrowthTask
import hong.writerpro.com.jinduoduo.domain.model.SupplementaryCheckinRequest
import hong.writerpro.com.jinduoduo.domain.model.TaskStatus

import java.time.LocalDate

import javax.inject.Inject

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class ChildTasksViewModel @Inject constructor(
    private val familyRepository: FamilyRepository
) : ViewModel() {
    /**
     * A task whose status matches none of the six filters appears in no list, and an empty
     * ChildTasksUiState is shown until the first mapping arrives.
     */
    val uiState: StateFlow<ChildTasksUiState> = familyRepository.familyState.map { familyState ->
        ChildTasksUiState(
            offeredTasks = familyState.activeTasks
                .filter { it.status == TaskStatus.OFFERED }
                .map(::mapTask),
            activeTasks = familyState.activeTasks
                .filter { it.status == TaskStatus.ACTIVE }
                .map(::mapActiveTask),
            pendingTasks = familyState.activeTasks
                .filter { it.status == TaskStatus.PENDING }
                .map(::mapPendingTask),
            pendingSettlementTasks = familyState.activeTasks
                .filter { it.status == TaskStatus.PENDING_SETTLEMENT }
                .map(::mapTask),
            completedTasks = familyState.activeTasks
                .filter { it.status == TaskStatus.COMPLETED }
                .map(::mapTask),
            endedTasks = familyState.activeTasks
                .filter { it.status == TaskStatus.ENDED }
                .map(::mapEndedTask)
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ChildTasksUiState())

    fun acceptTask(taskId: String) {
        // The call runs in viewModelScope and nothing is returned to the caller, so the screen
        // sees the result only through a later familyState emission.
        viewModelScope.launch {
            familyRepository.acceptTask(taskId)
        }
    }

    suspend fun submitTask(
        taskId: String,
        proofNote: String,
        proofImages: List<ProofImageUpload>,
        supplementaryRequest: SupplementaryCheckinRequest? = null
    ): Result<Unit> {
        // Exceptions from the repository become Result.failure, so the caller decides how to
        // report them.
        return runCatching {
            // The third argument is always passed as 1 from here.
            familyRepository.submitTaskForReview(
                taskId,
                proofNote,
                1,
                proofImages,
                supplementaryRequest
            )
        }
    }

    private fun mapActiveTask(task: GrowthTask): ChildTaskItemUiState {
        val decision = familyRepository.evidenceDecision(task)
        // A review note counts as a rejection reason only when it is non-blank after trimming and
        // the last record was REJECTED; otherwise it is null.
        val rejectionNote = task.lastRecordReviewNote
            ?.trim()
            ?.takeIf {
                it.isNotBlank() && task.lastRecordStatus == CheckinRecordStatus.REJECTED
            }
        // A rejected task is reported as not recorded today, so a resubmission is offered even if
        // a record already exists for today.
        val recordedToday = if (rejectionNote != null) {
            false
        } else {
            familyRepository.hasRecordedTaskToday(task)
        }
        return mapTask(task).copy(
            statusText = if (rejectionNote != null) "待重新提交" else TaskStatus.ACTIVE.title,
            policyRequirement = decision.requirement,
            alreadyRecordedToday = recordedToday,
            submitButtonText = if (rejectionNote != null) {
                "重新提交"
            } else {
                // The when is exhaustive over EvidenceRequirement, so a new requirement value
                // needs its own button label here.
                when (decision.requirement) {
                    EvidenceRequirement.REQUIRED -> "去打卡（需传图）"
                    EvidenceRequirement.RECOMMENDED -> "去打卡（建议传图）"
                    EvidenceRequirement.OPTIONAL -> "去打卡（可不传图）"
                }
            },
            rejectionReason = rejectionNote
        )
    }

    private fun mapPendingTask(task: GrowthTask): ChildTaskItemUiState {
        // Pending tasks also carry the trimmed proof note, and a blank note becomes null.
        return mapTask(task).copy(
            statusText = "待家长审核",
            proofNote = task.proofNote?.trim()?.takeIf { it.isNotBlank() },
            proofImageUrls = task.allProofImageUrls,
            proofPreviewUrl = task.allProofImageUrls.firstOrNull()
        )
    }

    private fun mapTask(task: GrowthTask): ChildTaskItemUiState {
        // Historical progress is clamped into 0..plannedCheckins. For example, with 5 planned
        // checkins, a null count gives 0 and 7 completed gives 5.
        val plannedCheckins = task.effectivePlannedCheckins
        return ChildTaskItemUiState(
            id = task.id,
            title = task.title,
            category = task.category,
            categoryTitle = task.category.title,
            rowMetaText = "投入金币 ${task.principal.toInt()} · 周期 ${task.durationDays} 天",
            rewardRateText = "奖励 ${(task.rewardRate * 100).toInt()}%",
            statusText = task.status.title,
            status = task.status,
            proofImageUrls = task.allProofImageUrls,
            proofPreviewUrl = task.allProofImageUrls.firstOrNull(),
            plannedCheckins = plannedCheckins,
            historicalProgressCheckins = (task.completedCheckins ?: 0)
                .coerceAtLeast(0)
                .coerceAtMost(plannedCheckins),
            supplementaryLimit = task.effectiveSupplementaryLimit,
            supplementaryRequest = task.supplementaryRequest,
            supplementaryMinDate = resolveSupplementaryMinDate(task)
        )
    }

    private fun resolveSupplementaryMinDate(task: GrowthTask): LocalDate {
        val acceptedDate = DateTimeUtils.parse(task.acceptedAt)?.toLocalDate()
        val createdDate = DateTimeUtils.parse(task.createdAt)?.toLocalDate()
        val today = LocalDate.now()
        // Earliest allowed supplementary date: the accepted date, else the created date, else
        // today, capped at today. For example, an accepted date two days in the future yields
        // today.
        return (acceptedDate ?: createdDate ?: today).coerceAtMost(today)
    }

    private fun mapEndedTask(task: GrowthTask): ChildTaskItemUiState {
        // Ended tasks add only the normalised end reason on top of the common mapping.
        return mapTask(task).copy(
            endReason = normalizeEndReason(task.endReason)
        )
    }

    // Maps stored end reasons (legacy labels or enum keys) to their display text.
    private fun normalizeEndReason(reason: String?): String? {
        // A null reason stays null. Each group of legacy labels and enum keys maps to one display
        // text, and a value that is empty after trimming becomes null. Any other value is returned
        // untrimmed, as received.
        val trimmed = reason?.trim() ?: return null
        return when (trimmed) {
            "目标已调整", "GOAL_ADJUSTED", "目标调整" -> "目标已调整"
            "家庭安排变化", "SCHEDULE_CHANGED", "时间安排变化" -> "时间安排变化"
            "孩子当前抗拒", "CHILD_RESISTANCE", "孩子想先暂停" -> "孩子想先暂停"
            "" -> null
            else -> reason
        }
    }
}
