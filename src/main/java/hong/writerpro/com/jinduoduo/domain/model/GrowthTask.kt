/*
 * Models a growth task and derives its checkin progress and proof images from raw counts that may
 * be null. Every derived count builds on effectivePlannedCheckins and maxReportableCheckins. How
 * checkins are split between approved and pending depends on whether a pending task carries its
 * own pending count. Both rates divide by the planned count, which is floored at 1, so they never
 * divide by zero.
 */
package hong.writerpro.com.jinduoduo.domain.model

import java.util.UUID
import kotlin.math.max
import kotlin.math.min

data class GrowthTask(
    val id: String = UUID.randomUUID().toString(),
    val childId: String? = null,
    val title: String,
    val category: TaskCategory,
    val principal: Double,
    val rewardRate: Double,
    val durationDays: Int,
    val status: TaskStatus = TaskStatus.ACTIVE,
    val createdAt: String? = null,
    val acceptedAt: String? = null,
    val acceptanceSignatureUrl: String? = null,
    val endedAt: String? = null,
    val endReason: String? = null,
    val endSettlement: String? = null,
    val endEncouragementAmount: Double? = null,
    val plannedCheckins: Int? = null,
    val supplementaryCheckinLimit: Int? = null,
    val completedCheckins: Int? = null,
    val pendingCheckins: Int? = null,
    val supplementaryRequest: SupplementaryCheckinRequest? = null,
    val proofNote: String? = null,
    val proofImageUrl: String? = null,
    val proofImageUrls: List<String> = emptyList(),
    val evidenceRecords: List<TaskEvidenceRecord> = emptyList(),
    val submittedAt: String? = null,
    val completedAt: String? = null,
    val lastRecordSubmittedAt: String? = null,
    val lastRecordReviewedAt: String? = null,
    val lastApprovedRecordAt: String? = null,
    val lastRecordStatus: CheckinRecordStatus? = null,
    val lastRecordReviewNote: String? = null,
    val lastRecordEstimatedGain: Double? = null,
    val sourceTemplateKey: String? = null
) {
    /**
     * Falls back to durationDays when no planned count is set, and a zero or negative result
     * becomes 1.
     */
    val effectivePlannedCheckins: Int
        get() = max(plannedCheckins ?: durationDays, 1)

    val effectiveSupplementaryLimit: Int
        get() = max(supplementaryCheckinLimit ?: 0, 0)

    /**
     * For example, plannedCheckins null, durationDays 7 and a supplementary limit of 2 give 9.
     */
    val maxReportableCheckins: Int
        get() = effectivePlannedCheckins + effectiveSupplementaryLimit

    // A pending task without a separate pending count reports its completed checkins as still awaiting review.
    val approvedCheckins: Int
        get() = if (status == TaskStatus.PENDING && pendingCheckins == null) {
            0
        } else {
            max(completedCheckins ?: 0, 0)
        }

    val pendingSubmittedCheckins: Int
        get() = if (status == TaskStatus.PENDING && pendingCheckins == null) {
            // Clamped to the reportable ceiling: with a ceiling of 9 and completedCheckins 12,
            // this gives 9.
            min(max(completedCheckins ?: 0, 0), maxReportableCheckins)
        } else {
            // Unlike the branch above, this count is not capped by maxReportableCheckins.
            max(pendingCheckins ?: 0, 0)
        }

    /**
     * Only the sum is capped here, so it never exceeds maxReportableCheckins.
     */
    val projectedCompletedCheckins: Int
        get() = min(approvedCheckins + pendingSubmittedCheckins, maxReportableCheckins)

    /**
     * Counts approved checkins only, and supplementary checkins can push it above 1.0.
     */
    val completionRate: Double
        get() = approvedCheckins.toDouble() / effectivePlannedCheckins.toDouble()

    /**
     * Can exceed 1.0: the 9 projected checkins over 7 planned above give about 1.29.
     */
    val projectedCompletionRate: Double
        get() = projectedCompletedCheckins.toDouble() / effectivePlannedCheckins.toDouble()

    /**
     * Trims each URL and drops blank and duplicate entries, keeping first-seen order.
     */
    val allProofImageUrls: List<String>
        get() = proofImageUrls
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .ifEmpty {
                // Used only when the list yields no usable URL, giving at most one entry from
                // proofImageUrl.
                listOfNotNull(proofImageUrl?.trim()?.takeIf { it.isNotBlank() })
            }
}
