/*
 * Describes one child task row as ready-made display text plus raw status, category and evidence
 * policy, with optional proof, supplementary check-in and rejection details.
 */
package hong.writerpro.com.jinduoduo.presentation.child.tasks

import hong.writerpro.com.jinduoduo.domain.model.EvidenceRequirement
import hong.writerpro.com.jinduoduo.domain.model.SupplementaryCheckinRequest
import hong.writerpro.com.jinduoduo.domain.model.TaskCategory
import hong.writerpro.com.jinduoduo.domain.model.TaskStatus
import java.time.LocalDate

/**
 * Every field after status has a default, so callers set only what applies. supplementaryMinDate
 * is read from LocalDate.now() in the system zone at each construction that omits it, so
 * otherwise-equal states built on different days compare unequal.
 */
data class ChildTaskItemUiState(
    val id: String,
    val title: String,
    val category: TaskCategory,
    val categoryTitle: String,
    val rowMetaText: String,
    val rewardRateText: String,
    val statusText: String,
    val status: TaskStatus,
    val policyRequirement: EvidenceRequirement? = null,
    val proofNote: String? = null,
    val proofImageUrls: List<String> = emptyList(),
    val proofPreviewUrl: String? = null,
    val alreadyRecordedToday: Boolean = false,
    val submitButtonText: String? = null,
    val endReason: String? = null,
    val plannedCheckins: Int = 0,
    val historicalProgressCheckins: Int = 0,
    val supplementaryLimit: Int = 0,
    val supplementaryRequest: SupplementaryCheckinRequest? = null,
    val supplementaryMinDate: LocalDate = LocalDate.now(),
    val rejectionReason: String? = null
)
