package hong.writerpro.com.jinduoduo.data.family

import android.content.Context
import android.net.Uri
import hong.writerpro.com.jinduoduo.core.DateTimeUtils
import hong.writerpro.com.jinduoduo.domain.logic.FinanceEngine
import hong.writerpro.com.jinduoduo.domain.model.AccountAllocationConfig
import hong.writerpro.com.jinduoduo.domain.model.CheckinRecordStatus
import hong.writerpro.com.jinduoduo.domain.model.CoinTransaction
import hong.writerpro.com.jinduoduo.domain.model.EvidenceDecision
import hong.writerpro.com.jinduoduo.domain.model.EvidenceRequirement
import hong.writerpro.com.jinduoduo.domain.model.FamilyCloudState
import hong.writerpro.com.jinduoduo.domain.model.GrowthTask
import hong.writerpro.com.jinduoduo.domain.model.RewardItem
import hong.writerpro.com.jinduoduo.domain.model.RewardRedemption
import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan
import hong.writerpro.com.jinduoduo.domain.model.TaskStatus
import hong.writerpro.com.jinduoduo.domain.model.UserProfile
import hong.writerpro.com.jinduoduo.domain.model.UserRole
import java.io.File
import javax.inject.Singleton

// Members used below that are declared elsewhere in this class:
//   private fun rememberMessage(message: String): String
//   private suspend fun bindFamily(familyCode: String)
//   private fun resolvedSubscriptionPlan(remotePlan: SubscriptionPlan): SubscriptionPlan
//   private fun applySessionChildSelection(): Boolean
//   private fun currentChildOrPlaceholder(): UserProfile
//   private fun currentTasks(): List<GrowthTask>
//   private fun publishState(snapshotUpdatedAt: String?, persistNow: Boolean), both parameters defaulted
//   private suspend fun persistFamilyStateImmediately(snapshotUpdatedAt: String)
//   private fun updateCurrentChild(transform: (UserProfile) -> UserProfile)
//   private fun replaceCurrentTask(taskId: String, transform: (GrowthTask) -> GrowthTask)
//   private fun buildEvidenceRecord(task: GrowthTask, approvedAt: String): TaskEvidenceRecord
//   private fun normalizeParentAccessPin(pin: String): String
//   private fun hashParentAccessPin(pin: String): String
//   private fun fallbackChildId(excluding: String): String?
//   private fun resolveLevel(xp: Int): Int
@Singleton
class InMemoryFamilyRepository(
    context: Context
) : FamilyRepository {

    private val appContext = context.applicationContext
    private var boundFamilyCode: String? = null
    private var parentAccessPinHash: String? = null
    private var parentAccessProtectionEnabled = false
    private var sessionChildCode: String? = null
    private var sessionParentAuthenticated = false
    private var sessionSubscriptionPlan: SubscriptionPlan? = null
    /**
     * These lateinit fields must be assigned before applySessionBinding or buildFamilyState runs,
     * or access throws UninitializedPropertyAccessException.
     */
    private lateinit var currentRole: UserRole
    private lateinit var parentProfile: UserProfile
    private lateinit var subscriptionPlan: SubscriptionPlan
    private lateinit var children: List<UserProfile>
    private lateinit var currentChildId: String
    private lateinit var updatedAt: String
    private lateinit var allocationConfig: AccountAllocationConfig
    private lateinit var rewardItems: List<RewardItem>
    /**
     * Keyed by child id.
     */
    private val rewardRequestLedgers: MutableMap<String, List<RewardRedemption>> = mutableMapOf()
    private val transactionLedgers: MutableMap<String, List<CoinTransaction>> = mutableMapOf()
    private val taskLedgers: MutableMap<String, List<GrowthTask>> = mutableMapOf()

    private fun approveTaskLocally(task: GrowthTask, note: String) {
        val pendingApprovedCheckins = task.pendingSubmittedCheckins
        val projectedCompletedCheckins = task.projectedCompletedCheckins
        // The note argument is also stored as lastRecordAt and updatedAt below.
        val evidenceRecord = buildEvidenceRecord(task, approvedAt = note)
        // Reaching the planned count moves the task to PENDING_SETTLEMENT; otherwise it stays
        // ACTIVE.
        val nextStatus = if (projectedCompletedCheckins >= task.effectivePlannedCheckins) {
            TaskStatus.PENDING_SETTLEMENT
        } else {
            TaskStatus.ACTIVE
        }
        // Clears the pending submission and archives it as an approved evidence record
        val nextTask = task.copy(
            status = nextStatus,
            approvedCheckins = projectedCompletedCheckins,
            pendingProofImageUri = null,
            pendingProofNote = null,
            pendingSubmittedAt = null,
            pendingEvidenceDecision = null,
            pendingCheckinRecords = emptyList(),
            rejectionReason = null,
            lastRecordEstimatedGain = task.lastRecordEstimatedGain,
            lastRecordStatus = CheckinRecordStatus.APPROVED,
            lastRecordNote = null,
            lastRecordAt = note,
            updatedAt = note,
            evidenceRecords = listOfNotNull(evidenceRecord) + task.evidenceRecords
        )
        replaceCurrentTask(task.id) { nextTask }
        // Each pending check-in adds 100 XP: 2 pending on 350 XP gives 550. Streak grows by one
        // per approval, whatever the count, and creditScore stops at 100.
        updateCurrentChild { child ->
            val nextXp = child.xp + (pendingApprovedCheckins * 100)
            child.copy(
                level = resolveLevel(nextXp),
                xp = nextXp,
                creditScore = (child.creditScore + 1).coerceAtMost(100),
                streakDays = child.streakDays + 1
            )
        }
    }

    /**
     * Returns the extra payout that deltaCompletions more approvals would add, never below zero.
     * For example, with planned 10, approved 8, delta 3 and maxReportableCheckins 12, it compares
     * payouts at 8 and 11 executions, with ratios 0.8 and 1.0.
     */
    private fun estimatedIncrementalCoins(task: GrowthTask, deltaCompletions: Int): Double {
        if (deltaCompletions <= 0) return 0.0
        val planned = task.effectivePlannedCheckins
        val beforeCount = maxOf(task.approvedCheckins, 0)
        // Counts beyond maxReportableCheckins add nothing, so a large delta is clamped here.
        val afterCount = minOf(beforeCount + deltaCompletions, task.maxReportableCheckins)
        val beforeSettlement = FinanceEngine.calculateTaskSettlement(
            principal = task.principal,
            apr = task.rewardRate,
            completionRatio = minOf(beforeCount, planned).toDouble() / planned.toDouble(),
            plannedTotalCheckins = planned,
            actualExecutions = beforeCount
        )
        val afterSettlement = FinanceEngine.calculateTaskSettlement(
            principal = task.principal,
            apr = task.rewardRate,
            completionRatio = minOf(afterCount, planned).toDouble() / planned.toDouble(),
            plannedTotalCheckins = planned,
            actualExecutions = afterCount
        )
        return (afterSettlement.payout - beforeSettlement.payout).coerceAtLeast(0.0)
    }

    private fun defaultProofNote(hasImage: Boolean, evidenceDecision: EvidenceDecision): String {
        return if (hasImage) {
            "孩子已上传图片并提交打卡"
        } else {
            when (evidenceDecision.requirement) {
                EvidenceRequirement.REQUIRED -> "需传图任务（未上传图片）"
                EvidenceRequirement.RECOMMENDED -> "未上传图片，建议家长抽查"
                EvidenceRequirement.OPTIONAL -> "未上传图片，孩子直接提交打卡"
            }
        }
    }

    private fun persistAcceptanceSignature(taskId: String, signaturePngData: ByteArray?): String? {
        // Null or empty data means no signature and writes nothing.
        if (signaturePngData == null || signaturePngData.isEmpty()) {
            return null
        }
        // Any I/O failure yields null instead of throwing. A later call with the same taskId
        // overwrites the file.
        return runCatching {
            val root = File(appContext.cacheDir, "acceptance-signatures").apply { mkdirs() }
            val file = File(root, "$taskId.png")
            file.writeBytes(signaturePngData)
            Uri.fromFile(file).toString()
        }.getOrNull()
    }

    private fun buildFamilyState(): FamilyCloudState {
        val child = currentChildOrPlaceholder()
        return FamilyCloudState(
            role = currentRole,
            subscriptionPlan = subscriptionPlan,
            parentProfile = parentProfile,
            childProfile = child,
            children = children,
            tasks = currentTasks(),
            rewards = rewardItems,
            rewardRequests = rewardRequestLedgers[child.id].orEmpty(),
            transactions = transactionLedgers[child.id].orEmpty(),
            allocationConfig = allocationConfig,
            parentAccessProtectionEnabled = parentAccessProtectionEnabled,
            parentAccessPinHash = parentAccessPinHash,
            lastUpdatedAt = updatedAt
        )
    }

    internal suspend fun applySessionBinding(snapshot: SessionBindingSnapshot) {
        // Captured before the fields are overwritten so the change check below can compare against
        // them.
        val previousRole = currentRole
        val previousPlan = subscriptionPlan
        currentRole = snapshot.currentRole
        sessionChildCode = snapshot.childCode
        sessionSubscriptionPlan = snapshot.subscriptionPlan
        sessionParentAuthenticated = snapshot.parentAuthenticated
        // Runs after sessionSubscriptionPlan is set, on both the rebind and same-family paths.
        subscriptionPlan = resolvedSubscriptionPlan(subscriptionPlan)
        // A different family reloads everything through bindFamily
        if (snapshot.familyCode != boundFamilyCode) {
            bindFamily(snapshot.familyCode)
            return
        }
        val childChanged = applySessionChildSelection()
        // Same family: publish only on a visible change, and without persisting.
        if (childChanged || previousRole != currentRole || previousPlan != subscriptionPlan) {
            publishState(persistNow = false)
        }
    }

    override suspend fun deleteChild(childId: String): String {
        val child = children.firstOrNull { it.id == childId }
            ?: error("未找到对应的孩子账号")
        children = children.filterNot { it.id == childId }
        // All ledgers are keyed by child id and dropped with the child.
        rewardRequestLedgers.remove(childId)
        transactionLedgers.remove(childId)
        taskLedgers.remove(childId)
        if (currentChildId == childId) {
            // "child-empty" marks that no child is selected; it stays so if no children remain.
            currentChildId = fallbackChildId(excluding = childId) ?: "child-empty"
        }
        // Keeps at least one child active; the first one is picked and becomes current if none was
        // selected.
        if (children.isNotEmpty() && children.none { it.isActive }) {
            val fallbackChildId = children.first().id
            children = children.mapIndexed { index, item ->
                if (index == 0) item.copy(isActive = true) else item
            }
            if (currentChildId == "child-empty") {
                currentChildId = fallbackChildId
            }
        }
        // One timestamp is shared so the published and persisted snapshots match.
        val snapshotUpdatedAt = DateTimeUtils.nowIso()
        publishState(snapshotUpdatedAt)
        persistFamilyStateImmediately(snapshotUpdatedAt)
        return rememberMessage("已删除孩子：${child.name}")
    }

    override suspend fun updateParentAccessProtection(pin: String): String {
        val normalizedPin = normalizeParentAccessPin(pin)
        // Length is checked after normalization, so the raw input may differ in length.
        if (normalizedPin.length != 4) {
            error("家长访问 PIN 需为 4 位数字")
        }
        // Read before the PIN is replaced, to choose between the "updated" and "enabled" message.
        val enabledBefore = parentAccessProtectionEnabled && !parentAccessPinHash.isNullOrBlank()
        parentAccessProtectionEnabled = true
        parentAccessPinHash = hashParentAccessPin(normalizedPin)
        publishState()
        return if (enabledBefore) {
            "已更新家长访问保护 PIN"
        } else {
            "已开启家长访问保护"
        }
    }

    override suspend fun disableParentAccessProtection(): String {
        parentAccessProtectionEnabled = false
        parentAccessPinHash = null
        publishState()
        return rememberMessage("已关闭家长访问保护")
    }

}
