/*
 * Defines the family operations: parent PIN protection, child accounts and login, the task
 * lifecycle from publishing through review to settlement or ending, reward redemptions and coin
 * deposits. State is exposed as two StateFlows plus the bound family code. Most changing
 * operations are suspend functions that return a user-facing message or nothing.
 * verifyParentAccess, selectChild, childOverviewSnapshots and the two task queries are plain
 * calls.
 */
package hong.writerpro.com.jinduoduo.data.family

import hong.writerpro.com.jinduoduo.domain.model.EvidenceDecision
import hong.writerpro.com.jinduoduo.domain.model.FamilyCloudState
import hong.writerpro.com.jinduoduo.domain.model.GrowthTask
import hong.writerpro.com.jinduoduo.domain.model.SupplementaryCheckinRequest
import hong.writerpro.com.jinduoduo.domain.model.TaskEndReason
import hong.writerpro.com.jinduoduo.domain.model.TaskEndSettlement
import hong.writerpro.com.jinduoduo.domain.model.TaskPublishDraft

import kotlinx.coroutines.flow.StateFlow

interface FamilyRepository {
    val familyState: StateFlow<FamilyCloudState>
    val latestMessage: StateFlow<String?>
    val boundFamilyCode: String?

    suspend fun bindToExistingFamily(code: String): String
    suspend fun updateParentAccessProtection(pin: String): String
    suspend fun disableParentAccessProtection(): String
    fun verifyParentAccess(pin: String): Boolean
    /**
     * Reports through its Boolean whether the selection was accepted, instead of returning a
     * message.
     */
    fun selectChild(childId: String): Boolean
    suspend fun childLoginByCode(code: String, pin: String): String
    suspend fun addChild(name: String, age: Int?, pin: String): String
    suspend fun addChildrenBatch(prefix: String, count: Int, startAge: Int?, pin: String): String
    suspend fun setChildActive(childId: String, isActive: Boolean): String
    suspend fun deleteChild(childId: String): String
    suspend fun resetChildPin(childId: String, newPin: String): String
    fun childOverviewSnapshots(): List<FamilyChildOverviewSnapshot>
    suspend fun publishTask(draft: TaskPublishDraft): String
    suspend fun acceptTask(taskId: String, signaturePngData: ByteArray? = null)
    suspend fun cancelUnacceptedTask(taskId: String): String
    /**
     * With the defaults, a call with only a task id and a note submits one check-in with no photos
     * and no supplementary request.
     */
    suspend fun submitTaskForReview(
        taskId: String,
        proofNote: String,
        completedCheckins: Int = 1,
        proofImages: List<ProofImageUpload> = emptyList(),
        supplementaryRequest: SupplementaryCheckinRequest? = null
    )
    /**
     * These two queries take the task object itself rather than a task id.
     */
    fun hasRecordedTaskToday(task: GrowthTask): Boolean
    fun evidenceDecision(task: GrowthTask): EvidenceDecision
    suspend fun approveTask(taskId: String)
    suspend fun rejectTask(taskId: String, reason: String)
    suspend fun confirmPendingPayout()
    suspend fun endActiveTask(
        taskId: String,
        reason: TaskEndReason,
        settlement: TaskEndSettlement,
        encouragementAmount: Double = 0.0
    ): String
    suspend fun settleTask(taskId: String)
    suspend fun requestRewardRedemption(itemId: String): String
    suspend fun approveRewardRequest(requestId: String)
    suspend fun rejectRewardRequest(requestId: String)
    suspend fun recordGuaranteeDeposit(amount: Double): String
}
