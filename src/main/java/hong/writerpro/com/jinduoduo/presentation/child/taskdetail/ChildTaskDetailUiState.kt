/*
 * Holds the state of the child's task detail screen as one immutable value: preformatted display
 * texts, status and permission flags, check-in counts, proof image URLs, the chosen submission
 * progress and a callback for changing it. Updates are made by copying with new values.
 */
package hong.writerpro.com.jinduoduo.presentation.child.taskdetail

import hong.writerpro.com.jinduoduo.domain.model.EvidenceRequirement
import hong.writerpro.com.jinduoduo.domain.model.SupplementaryCheckinRequest
import hong.writerpro.com.jinduoduo.domain.model.TaskCategory
import hong.writerpro.com.jinduoduo.domain.model.TaskStatus

import java.time.LocalDate

/**
 * Every field has a default, so the no-argument form is an empty initial state.
 * supplementaryMinDate is computed from the current date each time an instance uses the default.
 * onProgressChange takes part in equals, and lambdas compare by reference.
 */
data class ChildTaskDetailUiState(
    val isMissing: Boolean = false,
    val taskId: String = "",
    val title: String = "",
    val category: TaskCategory = TaskCategory.STUDY,
    val status: TaskStatus = TaskStatus.ACTIVE,
    val statusText: String = "",
    val heroMetaText: String = "",
    val heroSubtitle: String? = null,
    val categoryTitle: String = "",
    val rateValueText: String = "",
    val principalValueText: String = "",
    val durationValueText: String = "",
    val completionSummaryText: String = "",
    val supplementarySummaryText: String? = null,
    val ruleMetaText: String = "",
    val ruleRateText: String = "",
    val statusDescription: String = "",
    val policyRequirement: EvidenceRequirement? = null,
    val alreadyRecordedToday: Boolean = false,
    val action: ChildTaskDetailAction = ChildTaskDetailAction.NONE,
    val submitButtonText: String = "",
    val plannedCheckins: Int = 0,
    val historicalProgressCheckins: Int = 0,
    val supplementaryLimit: Int = 0,
    val supplementaryRequest: SupplementaryCheckinRequest? = null,
    val supplementaryMinDate: LocalDate = LocalDate.now(),
    val rejectionReason: String? = null,
    val latestSubmission: String? = null,
    val canEditTask: Boolean = false,
    val proofImageUrls: List<String> = emptyList(),
    val requiredProofImageCount: Int = 0,
    // One submission records one check-in (submitTask passes 1), so that is the only progress option.
    val progressOptions: List<Int> = listOf(1),
    val submissionProgress: ChildTaskSubmissionProgress = ChildTaskSubmissionProgress(),
    val onProgressChange: (Int) -> Unit = {}
) {
    // Derived from the URL list on each access, so it always matches it: two URLs give 2. Being
    // outside the constructor, it is not part of equals or copy.
    val proofImageCount: Int
        get() = proofImageUrls.size
}

/**
 * The default of 1 check-in matches the single entry in progressOptions.
 */
data class ChildTaskSubmissionProgress(val checkins: Int = 1)
