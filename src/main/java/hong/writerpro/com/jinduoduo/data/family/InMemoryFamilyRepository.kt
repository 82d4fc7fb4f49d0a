/*
 * Holds one family's data in memory, keeping each child's tasks, coin transactions and reward
 * requests in separate ledgers keyed by child id; most operations act on the ledgers of the
 * selected child. Every change ends in publishState, which emits a view of the selected child,
 * writes a JSON snapshot file per family code and, unless told not to, schedules a debounced cloud
 * save. Session changes flow through SessionBindingFlow into applySessionBinding. A new family
 * code runs bindFamily, which loads the local snapshot, then the cloud copy, and starts polling
 * every five seconds. applyRemoteState replaces all data and rebuilds the ledgers.
 */
package hong.writerpro.com.jinduoduo.data.family

import android.content.Context
import com.google.gson.Gson
import hong.writerpro.com.jinduoduo.core.DateTimeUtils
import hong.writerpro.com.jinduoduo.core.SessionStore
import hong.writerpro.com.jinduoduo.data.cloud.FamilyCloudRepository
import hong.writerpro.com.jinduoduo.domain.logic.TaskRules
import hong.writerpro.com.jinduoduo.domain.model.AccountAllocationConfig
import hong.writerpro.com.jinduoduo.domain.model.CoinTransaction
import hong.writerpro.com.jinduoduo.domain.model.EvidenceDecision
import hong.writerpro.com.jinduoduo.domain.model.FamilyCloudState
import hong.writerpro.com.jinduoduo.domain.model.GrowthTask
import hong.writerpro.com.jinduoduo.domain.model.RewardCategory
import hong.writerpro.com.jinduoduo.domain.model.RewardItem
import hong.writerpro.com.jinduoduo.domain.model.RewardRedemption
import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan
import hong.writerpro.com.jinduoduo.domain.model.UserProfile
import hong.writerpro.com.jinduoduo.domain.model.UserRole
import java.io.File
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import hong.writerpro.com.jinduoduo.core.roundToCoins
import hong.writerpro.com.jinduoduo.domain.model.RedemptionStatus
import hong.writerpro.com.jinduoduo.domain.model.TaskStatus
import hong.writerpro.com.jinduoduo.domain.model.TransactionType
import hong.writerpro.com.jinduoduo.domain.model.CheckinRecordStatus
import hong.writerpro.com.jinduoduo.domain.model.EvidenceRequirement
import hong.writerpro.com.jinduoduo.domain.model.SupplementaryCheckinRequest
import javax.inject.Inject
import hong.writerpro.com.jinduoduo.core.toCoins
import hong.writerpro.com.jinduoduo.domain.logic.FinanceEngine
import hong.writerpro.com.jinduoduo.domain.logic.LevelSystem
import hong.writerpro.com.jinduoduo.domain.model.TaskEndReason
import hong.writerpro.com.jinduoduo.domain.model.TaskEndSettlement
import hong.writerpro.com.jinduoduo.domain.model.TaskPublishDraft
import java.util.UUID
import android.net.Uri
import kotlin.text.Charsets
import kotlinx.coroutines.delay
import hong.writerpro.com.jinduoduo.domain.model.TaskEvidenceRecord
import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters
import kotlin.math.max


/**
 * Used as currentChildId when there is no child. currentChildOrPlaceholder gives its placeholder
 * profile this id, and ledger lookups under it find nothing until something is written there.
 */
private const val EMPTY_CHILD_ID = "child-empty"

// Repository that keeps family data in memory.
// Its private helpers compute task progress, weekly plan figures,
// income totals, challenge limits, evidence records, PIN normalisation and child codes.
@Singleton
class InMemoryFamilyRepository(
    internal val cloudRepository: FamilyCloudRepository,
    private val sessionStore: SessionStore,
    private val appContext: Context,
    private val gson: Gson
) : FamilyRepository {

    /**
     * SupervisorJob keeps a failed save or poll coroutine from cancelling the others.
     * Dispatchers.IO runs the session collection, the debounced saves and the polling loop.
     */
    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * startCloudPolling cancels and replaces this job, and bindFamily cancels it before binding
     * another family.
     */
    private var pollJob: Job? = null
    /**
     * Holds the pending debounced cloud save; a newer schedule, an immediate save or a rebind
     * cancels it.
     */
    private var syncJob: Job? = null
    /**
     * Set by bindFamily from the session or bindToExistingFamily. While it is null or blank, no
     * cloud save or poll happens.
     */
    override var boundFamilyCode: String? = null
        private set
    /**
     * Starts true when the cloud is disabled. bindFamily sets it to false while it loads the cloud
     * copy, so a publish in between cannot overwrite the cloud with half-loaded data.
     */
    private var hasBootstrappedCloud: Boolean = !cloudRepository.isEnabled
    /**
     * Set only inside applyRemoteState. It stops nested applies and blocks both cloud save paths
     * while remote data is copied in.
     */
    private var isApplyingRemoteState: Boolean = false
    /**
     * Child code from the session, already trimmed and uppercased; applySessionChildSelection
     * selects the child whose code matches it.
     */
    private var sessionChildCode: String? = null
    /**
     * These two decide resolvedSubscriptionPlan: once the parent is authenticated or the session
     * plan is not FREE, the session plan replaces the family's stored plan.
     */
    private var sessionParentAuthenticated: Boolean = false
    private var sessionSubscriptionPlan: SubscriptionPlan = SubscriptionPlan.FREE

    /**
     * The effective plan. childLimit caps addChild, isPremium gates addChildrenBatch, and
     * concurrentChallengeLimit caps open tasks across all children.
     */
    private var subscriptionPlan: SubscriptionPlan = SubscriptionPlan.FREE

    /**
     * Comes from the session, or becomes CHILD after a child login. applyRemoteState never changes
     * it, but it is written into every published and cloud state.
     */
    private var currentRole: UserRole = UserRole.PARENT

    /**
     * Lowercase hex SHA-256 of the four-digit PIN, or null when protection is off. It travels in
     * the local and cloud snapshots, and verifyParentAccess compares hashes only.
     */
    private var parentAccessPinHash: String? = null

    private var parentAccessProtectionEnabled: Boolean = false

    /**
     * Default parent until applyRemoteState loads one. Its id becomes the parentId of each new
     * child and of the placeholder.
     */
    private var parentProfile: UserProfile = UserProfile(
        id = "parent-001",
        name = "家长",
        role = UserRole.PARENT
    )

    /**
     * Reassigned on each change rather than edited in place. It may hold inactive children, and
     * selectChild still accepts them.
     */
    private var children: List<UserProfile> = emptyList()

    /**
     * The task, reward and transaction methods read and write the ledgers under this id. With
     * EMPTY_CHILD_ID, their profile updates match no child.
     */
    private var currentChildId: String = EMPTY_CHILD_ID

    /**
     * Time of the last published state; polling applies a remote state only when its updatedAt is
     * later than this.
     */
    private var updatedAt: String = DateTimeUtils.nowIso()

    /**
     * Only copied from remote state and passed back out; nothing here changes it.
     */
    private var allocationConfig: AccountAllocationConfig = AccountAllocationConfig.Default

    /**
     * Default catalogue. applyRemoteState replaces it, and requestRewardRedemption looks items up
     * here by id.
     */
    private var rewardItems: List<RewardItem> = listOf(
        RewardItem(title = "周末动画片", cost = 15.0, category = RewardCategory.PRIVILEGE),
        RewardItem(title = "新文具", cost = 40.0, category = RewardCategory.REAL),
        RewardItem(title = "外出骑行", cost = 28.0, category = RewardCategory.PRIVILEGE)
    )

    /**
     * The three ledgers are keyed by child id. New tasks, requests and transactions go to the
     * front of their list, while applyRemoteState rebuilds the lists in remote order.
     */
    private val rewardRequestLedgers: MutableMap<String, List<RewardRedemption>> = mutableMapOf()
    private val transactionLedgers: MutableMap<String, List<CoinTransaction>> = mutableMapOf()
    private val taskLedgers: MutableMap<String, List<GrowthTask>> = mutableMapOf()
    /**
     * Created on first use under the app's files directory, not the cache directory used for
     * signatures.
     */
    private val localSnapshotDir by lazy {
        File(appContext.filesDir, "family-snapshots").apply { mkdirs() }
    }

    /**
     * Built from the field defaults above, so this declaration must stay after every field that
     * buildFamilyState reads.
     */
    private val _familyState = MutableStateFlow(buildFamilyState())
    override val familyState: StateFlow<FamilyCloudState> = _familyState.asStateFlow()

    /**
     * Holds the last text passed through rememberMessage, starting with a fixed default text.
     */
    private val _latestMessage = MutableStateFlow(defaultLatestMessage())
    override val latestMessage: StateFlow<String> = _latestMessage.asStateFlow()

    /**
     * Both coroutines start at construction on syncScope and run independently, so the first
     * session binding may arrive before or after ensureFamilyCode finishes.
     */
    init {
        syncScope.launch { sessionStore.ensureFamilyCode() }
        // Follow session changes: role, plan, child and the family code they carry.
        syncScope.launch {
            // Collection suspends on each emission, so applySessionBinding, including a possible
            // bindFamily with its network load, finishes before the next session value is handled.
            SessionBindingFlow(sessionStore.session, this@InMemoryFamilyRepository)
                .collect(SessionBindingCollector(this@InMemoryFamilyRepository))
        }
    }

    /**
     * Returns false for an unknown id and skips publishing when the child is already selected; the
     * active flag is not checked.
     */
    override fun selectChild(childId: String): Boolean {
        if (children.none { it.id == childId }) return false
        if (currentChildId == childId) return true
        currentChildId = childId
        publishState()
        return true
    }

    /**
     * Reads every child's ledgers, not just the selected child's, and recomputes the figures from
     * the current date on each call.
     */
    override fun childOverviewSnapshots(): List<FamilyChildOverviewSnapshot> {
        return children.map { child ->
            val tasks = taskLedgers[child.id].orEmpty()
            val transactions = transactionLedgers[child.id].orEmpty()
            // first is the number of tasks completed this week, and second is the number planned.
            val weekly = weeklyPlanSnapshot(tasks)
            FamilyChildOverviewSnapshot(
                childId = child.id,
                completionRatio = completionRatio(tasks),
                weeklyPlanCompletedCount = weekly.first,
                weeklyPlanTotalCount = weekly.second,
                monthIncome = monthIncome(transactions),
                hasPerformanceRecord = tasks.isNotEmpty() || transactions.isNotEmpty()
            )
        }
    }

    /**
     * With protection off or no stored hash, any PIN passes. Otherwise only the input's digits are
     * kept, so "12a34" is checked as "1234", and fewer than four digits fails before hashing.
     */
    override fun verifyParentAccess(pin: String): Boolean {
        if (!parentAccessProtectionEnabled || parentAccessPinHash.isNullOrBlank()) return true
        val normalizedPin = normalizeParentAccessPin(pin)
        if (normalizedPin.length != 4) return false
        return hashParentAccessPin(normalizedPin) == parentAccessPinHash
    }

    /**
     * Uses the credit score of the selected child or the placeholder, not of a child looked up
     * from the task.
     */
    override fun evidenceDecision(task: GrowthTask): EvidenceDecision {
        val child = currentChild()
        return TaskRules.evidenceDecision(task, child.creditScore)
    }

    override fun hasRecordedTaskToday(task: GrowthTask): Boolean {
        return TaskRules.hasRecordedTaskToday(task)
    }

    /**
     * An unrecognised code fails through error, and rememberMessage also leaves that text in
     * latestMessage. A valid code rebinds, replacing the data with the local or cloud copy.
     */
    override suspend fun bindToExistingFamily(code: String): String {
        val normalizedCode = cloudRepository.normalizeFamilyCode(code)
            ?: error(rememberMessage("家庭码格式不正确"))
        bindFamily(normalizedCode)
        return rememberMessage("已绑定家庭码：$normalizedCode")
    }

    /**
     * Both codes are trimmed and uppercased before matching, so " kd-0003 " finds KD-0003. The PIN
     * must equal the stored one after normalizeChildPin.
     */
    override suspend fun childLoginByCode(code: String, pin: String): String {
        val normalizedCode = code.trim().uppercase()
        val normalizedPin = normalizeChildPin(pin) ?: error(rememberMessage("孩子 PIN 需为 4 位数字"))
        val child = children.firstOrNull { profile ->
            profile.childCode?.trim()?.uppercase() == normalizedCode &&
                profile.childPin == normalizedPin
        } ?: error(rememberMessage("孩子账号或 PIN 错误"))
        return performChildLogin(child)
    }

    /**
     * Returns its argument, so it can feed error() or a return value and still update
     * latestMessage.
     */
    private fun rememberMessage(message: String): String {
        _latestMessage.value = message
        return message
    }

    private fun defaultLatestMessage(): String {
        return "欢迎来到金成长，专注儿童良好习惯培养"
    }

    /**
     * An inactive child fails before anything changes. On success the child is selected, the role
     * switches to CHILD, and the child code, or an empty string, is returned.
     */
    private fun performChildLogin(child: UserProfile): String {
        if (child.isActive.not()) {
            error(rememberMessage("该孩子账号已停用，请联系家长开启"))
        }
        currentChildId = child.id
        currentRole = UserRole.CHILD
        // The login message is set right after publishing.
        publishState()
        rememberMessage("孩子登录成功：${child.name}")
        return child.childCode.orEmpty()
    }

    /**
     * Coins are reserved when the request is made: the cost leaves the spending account at once,
     * approval changes only the status, and rejection pays the cost back. A second pending request
     * for the same item is refused. Example: spending 20 with cost 15 leaves 5; with spending 10
     * the request fails. These error() calls do not go through rememberMessage.
     */
    override suspend fun requestRewardRedemption(itemId: String): String {
        val item = rewardItems.firstOrNull { it.id == itemId }
            ?: error("未找到要兑换的奖励")
        val child = currentChild()
        val hasPendingRequest = rewardRequestLedgers[currentChildId].orEmpty()
            .any { it.item.id == itemId && it.status == RedemptionStatus.PENDING }
        if (hasPendingRequest) {
            error("${item.title} 已在待审核中")
        }

        if (child.spendingAccount < item.cost) {
            error("当前可用金币不足，无法兑换 ${item.title}")
        }

        val now = DateTimeUtils.nowIso()
        updateCurrentChild {
            it.copy(
                spendingAccount = (it.spendingAccount - item.cost).roundToCoins(),
            )
        }
        // The new request goes first in the selected child's ledger.
        rewardRequestLedgers[currentChildId] = listOf(
            RewardRedemption(
                item = item,
                childId = currentChildId,
                requestedAt = now,
            ),
        ) + rewardRequestLedgers[currentChildId].orEmpty()

        prependCurrentTransaction(
            CoinTransaction(
                childId = currentChildId,
                title = "申请兑换：${item.title}",
                amount = -item.cost,
                type = TransactionType.SPENDING,
                createdAt = now,
            ),
        )
        publishState(now)
        return rememberMessage("已提交兑换申请：${item.title}")
    }

    /**
     * Unknown or already decided requests are ignored silently. The coins were taken at request
     * time, so only the status and the approval time change.
     */
    override suspend fun approveRewardRequest(requestId: String) {
        val requests = rewardRequestLedgers[currentChildId].orEmpty()
        val request = requests.firstOrNull { it.id == requestId } ?: return
        if (request.status != RedemptionStatus.PENDING) return

        val now = DateTimeUtils.nowIso()
        rewardRequestLedgers[currentChildId] = requests.map { redemption ->
            if (redemption.id == requestId) {
                redemption.copy(
                    status = RedemptionStatus.APPROVED,
                    approvedAt = now,
                )
            } else {
                redemption
            }
        }
        publishState(now)
    }

    /**
     * Uses the same silent guard as approval. A rejected request is marked REJECTED, and a REFUND
     * transaction records the returned cost.
     */
    override suspend fun rejectRewardRequest(requestId: String) {
        val requests = rewardRequestLedgers[currentChildId].orEmpty()
        val request = requests.firstOrNull { it.id == requestId } ?: return
        if (request.status != RedemptionStatus.PENDING) return

        val now = DateTimeUtils.nowIso()
        rewardRequestLedgers[currentChildId] = requests.map { redemption ->
            if (redemption.id == requestId) {
                redemption.copy(status = RedemptionStatus.REJECTED)
            } else {
                redemption
            }
        }
        // Rejected requests give the reserved coins back.
        updateCurrentChild {
            it.copy(
                spendingAccount = (it.spendingAccount + request.item.cost).roundToCoins(),
            )
        }

        prependCurrentTransaction(
            CoinTransaction(
                childId = currentChildId,
                title = "兑换退回：${request.item.title}",
                amount = request.item.cost,
                type = TransactionType.REFUND,
                createdAt = now,
            ),
        )
        publishState(now)
    }

    override suspend fun acceptTask(taskId: String, signaturePngData: ByteArray?) {
        val now = DateTimeUtils.nowIso()
        val task = currentTasks().firstOrNull { it.id == taskId } ?: return
        if (task.status != TaskStatus.OFFERED) return

        replaceCurrentTask(taskId) {
            it.copy(
                status = TaskStatus.ACTIVE,
                acceptedAt = now,
                acceptanceSignatureUrl = persistAcceptanceSignature(taskId, signaturePngData)
                    ?: "local://signature/$taskId",
            )
        }
        publishState(now)
    }


    /**
     * Turns an ACTIVE task into a PENDING submission, at most once per day as judged by TaskRules.
     * Photos, when the evidence decision requires them, must be given, and they are uploaded
     * before anything changes. The reported count is clamped to what remains reportable. A task
     * that may be approved without a photo skips review.
     */
    override suspend fun submitTaskForReview(
        taskId: String,
        proofNote: String,
        completedCheckins: Int,
        proofImages: List<ProofImageUpload>,
        supplementaryRequest: SupplementaryCheckinRequest?
    ) {
        val now = DateTimeUtils.nowIso()
        val task = currentTasks().firstOrNull { it.id == taskId } ?: return
        // Tasks that are not active, or already recorded today, return without error.
        if (task.status != TaskStatus.ACTIVE || TaskRules.hasRecordedTaskToday(task, now)) return
        val decision = TaskRules.evidenceDecision(task, currentChild().creditScore)
        if (proofImages.isEmpty() && decision.requirement == EvidenceRequirement.REQUIRED) {
            error("这项任务需要上传照片后再提交")
        }
        val updatedUrls = if (proofImages.isEmpty()) {
            emptyList()
        } else {
            // Photos need a bound family code and an enabled cloud. Each photo is stored under the
            // task id plus a one-based index, and the first failure aborts the whole submission
            // with its message.
            val familyCode = boundFamilyCode
            if (!cloudRepository.isEnabled || familyCode.isNullOrBlank()) {
                error("当前云端同步未启用，暂时无法上传照片")
            }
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
        // The first uploaded address becomes the primary image; sanitizing drops blanks and
        // placeholder schemes.
        val primaryProofImageUrl = updatedUrls.firstOrNull()
        val normalizedProofImageUrls = sanitizeProofImageUrls(updatedUrls, primaryProofImageUrl)
        // Remaining reportable check-ins, floored at zero: with maxReportableCheckins 10 and 7
        // approved, 3 remain.
        val maxManualCheckins = maxOf(task.maxReportableCheckins - task.approvedCheckins, 0)
        if (maxManualCheckins <= 0) error("当前任务已没有可上报进度")
        // The supplementary count is clamped to 0..effectiveSupplementaryLimit, so a request for 5
        // with a limit of 2 becomes 2. A null request counts as 0.
        val normalizedSupplementaryCount = minOf(
            maxOf(supplementaryRequest?.count ?: 0, 0),
            task.effectiveSupplementaryLimit
        )
        // The request is dropped when its clamped count is zero. Its note is trimmed, and a blank
        // note becomes null.
        val normalizedSupplementaryRequest = supplementaryRequest
            ?.takeIf { normalizedSupplementaryCount > 0 }
            ?.copy(
                count = normalizedSupplementaryCount,
                note = supplementaryRequest?.note?.trim()?.takeIf { it.isNotBlank() }
            )
        // Pending check-ins are regular plus supplementary, capped by what remains: 1 regular and
        // 2 supplementary give 3 with 3 remaining, and 2 with 2 remaining.
        val normalizedPending = minOf(
            maxOf(completedCheckins, 0) + normalizedSupplementaryCount,
            maxManualCheckins
        )
        if (normalizedPending <= 0) error("当前任务已没有可上报进度")
        // A blank note is replaced by a default text that defaultProofNote chooses.
        val normalizedNote = proofNote.trim().ifEmpty {
            defaultProofNote(normalizedProofImageUrls.isNotEmpty(), decision)
        }
        // lastRecordEstimatedGain is the payout increase these pending check-ins would add, taken
        // from estimatedIncrementalCoins.
        val pendingTask = task.copy(
            status = TaskStatus.PENDING,
            pendingCheckins = normalizedPending,
            supplementaryRequest = normalizedSupplementaryRequest,
            proofNote = normalizedNote,
            proofImageUrl = primaryProofImageUrl,
            proofImageUrls = normalizedProofImageUrls,
            submittedAt = now,
            lastRecordSubmittedAt = now,
            lastRecordStatus = CheckinRecordStatus.PENDING,
            lastRecordReviewNote = null,
            lastRecordEstimatedGain = estimatedIncrementalCoins(task, normalizedPending)
        )

        // Without photos and with canAutoApproveWithoutPhoto, the pending copy is approved at once
        // and never stored as PENDING.
        if (proofImages.isEmpty() && decision.canAutoApproveWithoutPhoto) {
            approveTaskLocally(pendingTask, now)
        } else {
            replaceCurrentTask(taskId) { pendingTask }
        }
        publishState(now)
    }

    /**
     * Acts only on PENDING tasks. approveTaskLocally moves the pending count into completed
     * check-ins and rewards the child.
     */
    override suspend fun approveTask(taskId: String) {
        val now = DateTimeUtils.nowIso()
        val task = currentTasks().firstOrNull { it.id == taskId } ?: return
        if (task.status != TaskStatus.PENDING) return
        approveTaskLocally(task, now)
        publishState(now)
    }

    /**
     * The status is checked before the reason, so a non-pending task returns silently even when
     * the reason is blank.
     */
    override suspend fun rejectTask(taskId: String, reason: String) {
        val now = DateTimeUtils.nowIso()
        val task = currentTasks().firstOrNull { it.id == taskId } ?: return
        if (task.status != TaskStatus.PENDING) return
        val normalizedReason = reason.trim()
        if (normalizedReason.isBlank()) error("请先填写拒绝理由")

        // Completed check-ins fall back to the approved count, stored as null when that count is
        // zero, and the submission fields are cleared.
        val previousApprovedCheckins = task.approvedCheckins
        replaceCurrentTask(taskId) {
            it.copy(
                status = TaskStatus.ACTIVE,
                completedCheckins = previousApprovedCheckins.takeIf { count -> count > 0 },
                pendingCheckins = null,
                supplementaryRequest = null,
                proofNote = null,
                proofImageUrl = null,
                proofImageUrls = emptyList(),
                submittedAt = null,
                lastRecordReviewedAt = now,
                lastRecordStatus = CheckinRecordStatus.REJECTED,
                lastRecordReviewNote = normalizedReason,
                lastRecordEstimatedGain = 0.0
            )
        }

        // Each rejection costs 2 credit points, never going below 0, so a score of 1 becomes 0.
        updateCurrentChild {
            it.copy(
                creditScore = (it.creditScore - 2).coerceAtLeast(0)
            )
        }

        publishState(now)
    }

    /**
     * Only tasks in PENDING_SETTLEMENT settle. The payout comes from FinanceEngine, based on the
     * approved check-ins.
     */
    override suspend fun settleTask(taskId: String) {
        val now = DateTimeUtils.nowIso()
        val task = currentTasks().firstOrNull { it.id == taskId } ?: return
        if (task.status != TaskStatus.PENDING_SETTLEMENT) return

        val settlement = FinanceEngine.calculateTaskSettlement(
            principal = task.principal,
            rate = task.rewardRate,
            completionRate = task.completionRate,
            plannedCheckins = task.effectivePlannedCheckins,
            completedCheckins = task.approvedCheckins
        )

        replaceCurrentTask(taskId) {
            it.copy(
                status = TaskStatus.COMPLETED,
                supplementaryRequest = null,
                proofNote = null,
                submittedAt = null,
                lastRecordReviewNote = null,
                proofImageUrls = emptyList(),
                pendingCheckins = null,
                completedAt = now
            )
        }
        // The principal leaves the investment account, floored at 0, and the payout is added to
        // the savings account.
        updateCurrentChild { child ->
            child.copy(
                investmentAccount = roundToCoins((child.investmentAccount - task.principal).coerceAtLeast(0.0)),
                savingsAccount = roundToCoins(child.savingsAccount + settlement.payout)
            )
        }
        publishState(now)
    }

    /**
     * Moves the whole savings account into the charity account and sets savings to zero: savings
     * 12.5 and charity 3 become 0 and 15.5. It publishes even when savings is already zero.
     */
    override suspend fun confirmPendingPayout() {
        val now = DateTimeUtils.nowIso()
        updateCurrentChild { child ->
            child.copy(
                savingsAccount = 0.0,
                charityAccount = roundToCoins(child.charityAccount + child.savingsAccount)
            )
        }
        publishState(now)
    }

    /**
     * Inputs are normalized before any check: the principal is floored at 0 and rounded, the rate
     * is clamped to 0.01..0.30 (0.5 becomes 0.30), the duration is at least 1 day, and the
     * supplementary limit stays within 0..duration. Checks then run in order: the challenge quota,
     * a duplicate open title for the child, and guaranteeBalance against the principal.
     */
    override suspend fun publishTask(draft: TaskPublishDraft): String {
        val normalizedTitle = draft.title.trim()
        if (normalizedTitle.isBlank()) {
            throw IllegalStateException("请先填写任务名称")
        }

        val normalizedPrincipal = roundToCoins(draft.principal.coerceAtLeast(0.0))
        val normalizedRate = draft.rewardRate.coerceIn(0.01, 0.30)
        val normalizedDuration = maxOf(draft.durationDays, 1)
        val normalizedSupplementary = draft.supplementaryCheckinLimit.coerceIn(0, normalizedDuration)
        val child = currentChild()
        val now = DateTimeUtils.nowIso()

        if (!canPublishMoreChallenges()) {
            throw IllegalStateException("免费版已用完 1 个挑战名额。升级后可继续发布更多挑战。")
        }

        if (hasDuplicateActiveTask(normalizedTitle, child.id)) {
            throw IllegalStateException("同名进行中任务已存在，请勿重复创建。")
        }

        if (child.guaranteeBalance < normalizedPrincipal) {
            throw IllegalStateException("当前可用金币不足，至少需要 ${normalizedPrincipal.toCoins()} 金币")
        }

        // Planned check-ins equal the duration.
        val publishedTask = GrowthTask(
            childId = child.id,
            title = normalizedTitle,
            category = draft.category,
            principal = normalizedPrincipal,
            rewardRate = normalizedRate,
            durationDays = normalizedDuration,
            plannedCheckins = normalizedDuration,
            supplementaryCheckinLimit = normalizedSupplementary,
            status = TaskStatus.OFFERED,
            createdAt = now,
            sourceTemplateKey = draft.sourceTemplateKey
        )

        // The principal is locked by moving it from spending to investment; cancelUnacceptedTask
        // and endActiveTask reverse this move.
        updateCurrentChild {
            it.copy(
                spendingAccount = roundToCoins(it.spendingAccount - normalizedPrincipal),
                investmentAccount = roundToCoins(it.investmentAccount + normalizedPrincipal)
            )
        }
        // The new task goes first in the selected child's ledger, followed by a SPENDING
        // transaction for the principal.
        setCurrentTasks(listOf(publishedTask) + currentTasks())
        prependCurrentTransaction(
            CoinTransaction(
                childId = child.id,
                title = "发布成长计划：$normalizedTitle",
                amount = -normalizedPrincipal,
                type = TransactionType.SPENDING,
                createdAt = now
            )
        )
        publishState(now)
        return rememberMessage("已发布成长计划：$normalizedTitle，并锁定 ${normalizedPrincipal.toCoins()} 投入金币。")
    }

    /**
     * A negative amount becomes 0 and then fails, so only a positive rounded amount is credited to
     * spending. It is logged as INCOME, which monthIncome counts.
     */
    override suspend fun recordGuaranteeDeposit(amount: Double): String {
        val normalizedAmount = roundToCoins(amount.coerceAtLeast(0.0))
        if (normalizedAmount <= 0.0) {
            throw IllegalStateException("请输入大于 0 的金币数量")
        }

        val now = DateTimeUtils.nowIso()
        updateCurrentChild { child ->
            child.copy(
                spendingAccount = roundToCoins(child.spendingAccount + normalizedAmount)
            )
        }
        prependCurrentTransaction(
            CoinTransaction(
                childId = currentChildId,
                title = "录入计划金币",
                amount = normalizedAmount,
                type = TransactionType.INCOME,
                createdAt = now
            )
        )
        publishState(now)
        return rememberMessage("已录入 ${normalizedAmount.toCoins()} 金币")
    }

    /**
     * Only OFFERED tasks can be cancelled. The principal returns to spending and leaves
     * investment, floored at 0, and the task is removed with a REFUND entry.
     */
    override suspend fun cancelUnacceptedTask(taskId: String): String {
        val task = currentTasks().firstOrNull { it.id == taskId }
            ?: throw IllegalStateException("未找到要取消的任务")
        if (task.status != TaskStatus.OFFERED) {
            throw IllegalStateException("只有待接受任务可以取消发布")
        }

        val now = DateTimeUtils.nowIso()
        updateCurrentChild { child ->
            child.copy(
                spendingAccount = roundToCoins(child.spendingAccount + task.principal),
                investmentAccount = roundToCoins((child.investmentAccount - task.principal).coerceAtLeast(0.0))
            )
        }
        setCurrentTasks(currentTasks().filterNot { it.id == taskId })
        prependCurrentTransaction(
            CoinTransaction(
                childId = currentChildId,
                title = "取消任务退回：${task.title}",
                amount = task.principal,
                type = TransactionType.REFUND,
                createdAt = now
            )
        )
        publishState(now)
        return rememberMessage("已取消发布：${task.title}")
    }

    /**
     * Only ACTIVE tasks can end. The principal is refunded to spending and unlocked from
     * investment, and ENCOURAGEMENT then moves the given amount from spending to savings. Example:
     * spending 10, investment 30, principal 30 and encouragement 5 give spending 35, investment 0
     * and savings up by 5. The returned text is not put into latestMessage.
     */
    override suspend fun endActiveTask(
        taskId: String,
        reason: TaskEndReason,
        settlement: TaskEndSettlement,
        encouragementAmount: Double
    ): String {
        val task = currentTasks().firstOrNull { it.id == taskId }
            ?: throw IllegalStateException("未找到要结束的任务")
        if (task.status != TaskStatus.ACTIVE) {
            throw IllegalStateException("只有进行中任务可以结束")
        }

        val normalizedEncouragement = roundToCoins(encouragementAmount.coerceAtLeast(0.0))
        val child = currentChild()
        // The encouragement may use the refunded principal, so the check adds the principal to
        // guaranteeBalance.
        val availableAfterRefund = child.guaranteeBalance + task.principal
        if (settlement == TaskEndSettlement.ENCOURAGEMENT && normalizedEncouragement <= 0.0) {
            throw IllegalStateException("请输入大于 0 的鼓励金币")
        }
        if (settlement == TaskEndSettlement.ENCOURAGEMENT && availableAfterRefund < normalizedEncouragement) {
            throw IllegalStateException("当前可用金币不足以发放鼓励金")
        }

        val now = DateTimeUtils.nowIso()
        updateCurrentChild { profile ->
            val refundedGuarantee = roundToCoins(profile.spendingAccount + task.principal)
            val unlockedPrincipal = roundToCoins((profile.investmentAccount - task.principal).coerceAtLeast(0.0))
            if (settlement == TaskEndSettlement.ENCOURAGEMENT) {
                profile.copy(
                    spendingAccount = roundToCoins(refundedGuarantee - normalizedEncouragement),
                    investmentAccount = unlockedPrincipal,
                    savingsAccount = roundToCoins(profile.savingsAccount + normalizedEncouragement)
                )
            } else {
                profile.copy(
                    spendingAccount = refundedGuarantee,
                    investmentAccount = unlockedPrincipal
                )
            }
        }
        // The end reason and the settlement are stored by title, and the encouragement amount is
        // stored only for ENCOURAGEMENT.
        replaceCurrentTask(taskId) {
            it.copy(
                status = TaskStatus.ENDED,
                endedAt = now,
                endReason = reason.title,
                endSettlement = settlement.title,
                endEncouragementAmount = if (settlement == TaskEndSettlement.ENCOURAGEMENT) normalizedEncouragement else null,
                supplementaryRequest = null,
                proofNote = null,
                submittedAt = null,
                lastRecordReviewNote = null,
                proofImageUrls = emptyList(),
                pendingCheckins = null
            )
        }
        publishState(now)
        return if (settlement == TaskEndSettlement.ENCOURAGEMENT) {
            "已结束计划：${task.title}，并转入 ${normalizedEncouragement.toCoins()} 鼓励金币到待发放"
        } else {
            "已结束计划：${task.title}，计划金币已退回可用金币"
        }
    }


    /**
     * Checks run in order: the 200-child cap, the plan's childLimit, a non-blank name and a
     * four-digit PIN. The new child gets the next child code and empty ledgers, and it becomes
     * selected only when it is the first child.
     */
    override suspend fun addChild(name: String, age: Int?, pin: String): String {
        check(children.size < 200) { "\u6700\u591a\u53ea\u80fd\u6dfb\u52a0 200 \u4e2a\u5b69\u5b50\u8d26\u53f7" }
        check(children.size < subscriptionPlan.childLimit) { "\u5f53\u524d\u65b9\u6848\u7684\u5b69\u5b50\u6570\u91cf\u5df2\u8fbe\u4e0a\u9650" }
        val cleanName = name.trim()
        check(cleanName.isNotBlank()) { "\u8bf7\u5148\u586b\u5199\u5b69\u5b50\u59d3\u540d" }
        val cleanPin = normalizeChildPin(pin)
        check(cleanPin != null) { "\u5b69\u5b50 PIN \u9700\u4e3a 4 \u4f4d\u6570\u5b57" }
        val child = UserProfile(id = UUID.randomUUID().toString(), name = cleanName, role = UserRole.CHILD, parentId = parentProfile.id, age = age, childCode = nextChildCode(), childPin = cleanPin, isActive = true)
        children = children + child
        rewardRequestLedgers[child.id] = emptyList()
        transactionLedgers[child.id] = emptyList()
        taskLedgers[child.id] = emptyList()
        if (children.size == 1) {
            currentChildId = child.id
        }
        val now = DateTimeUtils.nowIso()
        publishState(now)
        // Saves to the cloud without the debounce and cancels the debounced save that publishState
        // has just scheduled.
        persistFamilyStateImmediately(now)
        return rememberMessage("\u5df2\u6dfb\u52a0\u5b69\u5b50\uff1a${child.name}\uff08${child.childCode.orEmpty()}\uff09")
    }

    /**
     * Needs a premium plan and a positive count. The count is cut to the room left under 200, so
     * with 195 children a request for 10 adds 5. The new children are named prefix plus 1..n and
     * share one PIN and one age.
     */
    override suspend fun addChildrenBatch(prefix: String, count: Int, startAge: Int?, pin: String): String {
        check(subscriptionPlan.isPremium) { "\u6279\u91cf\u521b\u5efa\u4ec5\u5bf9\u4f1a\u5458\u5f00\u653e" }
        check(count > 0) { "\u8bf7\u586b\u5199\u6b63\u786e\u7684\u6279\u91cf\u6570\u91cf" }
        val safePrefix = prefix.trim()
        check(safePrefix.isNotBlank()) { "\u8bf7\u5148\u586b\u5199\u6279\u91cf\u524d\u7f00" }
        val cleanPin = normalizeChildPin(pin)
        check(cleanPin != null) { "\u5b69\u5b50 PIN \u9700\u4e3a 4 \u4f4d\u6570\u5b57" }
        val maxAdditionalChildren = (200 - children.size).coerceAtLeast(0)
        check(maxAdditionalChildren > 0) { "\u6700\u591a\u53ea\u80fd\u6dfb\u52a0 200 \u4e2a\u5b69\u5b50\u8d26\u53f7" }
        val actualCount = minOf(count, maxAdditionalChildren)
        // nextChildCode(index - 1) reads the children list from before the batch is added, so the
        // offset keeps codes consecutive: with KD-0007 the highest, the codes run KD-0008, KD-0009
        // and on.
        val newChildren = (1..actualCount).map { index ->
            UserProfile(
                id = UUID.randomUUID().toString(),
                name = "$safePrefix$index",
                role = UserRole.CHILD,
                age = startAge,
                childCode = nextChildCode(index - 1),
                parentId = parentProfile.id,
                childPin = cleanPin,
                isActive = true,
            )
        }
        children = children + newChildren
        newChildren.forEach { child ->
            rewardRequestLedgers[child.id] = emptyList()
            transactionLedgers[child.id] = emptyList()
            taskLedgers[child.id] = emptyList()
        }
        // The first new child is selected only when the family had no children before.
        if (children.size == newChildren.size && newChildren.isNotEmpty()) {
            currentChildId = newChildren.first().id
        }
        val now = DateTimeUtils.nowIso()
        publishState(now)
        persistFamilyStateImmediately(now)
        return rememberMessage("\u5df2\u6279\u91cf\u521b\u5efa ${newChildren.size} \u4e2a\u5b69\u5b50\u8d26\u53f7")
    }

    /**
     * The PIN is validated before the child lookup, so a bad PIN fails even for an unknown id; a
     * good one is saved to the cloud at once.
     */
    override suspend fun resetChildPin(childId: String, newPin: String): String {
        val cleanPin = normalizeChildPin(newPin)
        check(cleanPin != null) { "\u5b69\u5b50 PIN \u9700\u4e3a 4 \u4f4d\u6570\u5b57" }
        val child = children.firstOrNull { it.id == childId }
        checkNotNull(child) { "\u672a\u627e\u5230\u5bf9\u5e94\u7684\u5b69\u5b50\u8d26\u53f7" }
        children = children.map { if (it.id == childId) it.copy(childPin = cleanPin) else it }
        val now = DateTimeUtils.nowIso()
        publishState(now)
        persistFamilyStateImmediately(now)
        return rememberMessage("\u5df2\u91cd\u7f6e ${child.name} \u7684 PIN")
    }

    /**
     * An unchanged flag returns a message without publishing, and the last active child cannot be
     * disabled. Disabling the selected child moves the selection to fallbackChildId, which does
     * not look at the active flag. The returned text is not put into latestMessage.
     */
    override suspend fun setChildActive(childId: String, isActive: Boolean): String {
        val child = children.firstOrNull { it.id == childId }
        checkNotNull(child) { "\u672a\u627e\u5230\u5bf9\u5e94\u7684\u5b69\u5b50\u8d26\u53f7" }
        if (child.isActive == isActive) {
            return if (isActive) "${child.name} 已经是启用状态" else "${child.name} 已经是停用状态"
        }
        if (!isActive) {
            check(children.count { it.isActive } > 1) { "\u81f3\u5c11\u8981\u4fdd\u7559 1 \u4e2a\u542f\u7528\u4e2d\u7684\u5b69\u5b50\u8d26\u53f7" }
        }
        children = children.map {
            if (it.id == childId) it.copy(isActive = isActive) else it
        }
        if (!isActive && currentChildId == childId) {
            currentChildId = fallbackChildId(childId) ?: currentChildId
        }
        val now = DateTimeUtils.nowIso()
        publishState(now)
        persistFamilyStateImmediately(now)
        return if (isActive) "已启用 ${child.name}" else "已停用 ${child.name}"
    }

    /**
     * Shared by approveTask and by auto-approval in submitTaskForReview, and callers publish
     * afterwards. The task becomes PENDING_SETTLEMENT once its projected check-ins reach the
     * planned count; otherwise it stays ACTIVE.
     */
    private fun approveTaskLocally(task: GrowthTask, approvedAt: String) {
        val pendingApprovedCheckins = task.pendingSubmittedCheckins
        val projectedCompletedCheckins = task.projectedCompletedCheckins
        // The approval time is also stored as lastApprovedRecordAt and lastRecordReviewedAt below.
        val evidenceRecord = buildEvidenceRecord(task, approvedAt = approvedAt)
        val nextStatus = if (projectedCompletedCheckins >= task.effectivePlannedCheckins) {
            TaskStatus.PENDING_SETTLEMENT
        } else {
            TaskStatus.ACTIVE
        }
        // Clears the pending submission and archives it as an approved evidence record
        val nextTask = task.copy(
            status = nextStatus,
            completedCheckins = projectedCompletedCheckins,
            proofImageUrl = null,
            proofNote = null,
            submittedAt = null,
            pendingCheckins = null,
            proofImageUrls = emptyList(),
            lastRecordReviewNote = null,
            lastRecordEstimatedGain = task.lastRecordEstimatedGain,
            lastRecordStatus = CheckinRecordStatus.APPROVED,
            supplementaryRequest = null,
            lastApprovedRecordAt = approvedAt,
            lastRecordReviewedAt = approvedAt,
            evidenceRecords = listOfNotNull(evidenceRecord) + task.evidenceRecords
        )
        replaceCurrentTask(task.id) { nextTask }
        // The child gains 100 xp per approved pending check-in (2 check-ins give 200), a
        // recomputed level, one credit point up to 100, and one streak day per approval.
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
     * Payout increase from adding deltaCompletions approved check-ins, found by comparing two
     * FinanceEngine settlements. Completion rates are capped at 1 and the after count at
     * maxReportableCheckins. Example: planned 10, approved 4 and delta 3 compare rates 0.4 and
     * 0.7. A zero or negative delta, or a lower payout, gives 0.
     */
    private fun estimatedIncrementalCoins(task: GrowthTask, deltaCompletions: Int): Double {
        if (deltaCompletions <= 0) return 0.0
        val planned = task.effectivePlannedCheckins
        val beforeCount = maxOf(task.approvedCheckins, 0)
        val afterCount = minOf(beforeCount + deltaCompletions, task.maxReportableCheckins)
        val beforeSettlement = FinanceEngine.calculateTaskSettlement(
            principal = task.principal,
            rate = task.rewardRate,
            completionRate = minOf(beforeCount, planned).toDouble() / planned.toDouble(),
            plannedCheckins = planned,
            completedCheckins = beforeCount
        )
        val afterSettlement = FinanceEngine.calculateTaskSettlement(
            principal = task.principal,
            rate = task.rewardRate,
            completionRate = minOf(afterCount, planned).toDouble() / planned.toDouble(),
            plannedCheckins = planned,
            completedCheckins = afterCount
        )
        return (afterSettlement.payout - beforeSettlement.payout).coerceAtLeast(0.0)
    }

    /**
     * Picks the note text by whether an image was uploaded and, when none was, by the evidence
     * requirement.
     */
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

    /**
     * Writes the PNG to acceptance-signatures/<taskId>.png under the cache directory, overwriting
     * earlier bytes, and returns its file URI string. Empty input or any write failure gives null.
     */
    private fun persistAcceptanceSignature(taskId: String, signaturePngData: ByteArray?): String? {
        if (signaturePngData == null || signaturePngData.isEmpty()) {
            return null
        }
        return runCatching {
            val root = File(appContext.cacheDir, "acceptance-signatures").apply { mkdirs() }
            val file = File(root, "$taskId.png")
            file.writeBytes(signaturePngData)
            Uri.fromFile(file).toString()
        }.getOrNull()
    }

    /**
     * Builds the view for the UI, holding only the selected child's tasks, requests and
     * transactions; cloudStateSnapshot gathers every ledger instead.
     */
    private fun buildFamilyState(): FamilyCloudState {
        val child = currentChildOrPlaceholder()
        return FamilyCloudState(
            currentRole = currentRole,
            subscriptionPlan = subscriptionPlan,
            parentProfile = parentProfile,
            currentChild = child,
            children = children,
            activeTasks = currentTasks(),
            rewardItems = rewardItems,
            rewardRequests = rewardRequestLedgers[child.id].orEmpty(),
            transactions = transactionLedgers[child.id].orEmpty(),
            allocationConfig = allocationConfig,
            parentAccessProtectionEnabled = parentAccessProtectionEnabled,
            parentAccessPinHash = parentAccessPinHash,
            updatedAt = updatedAt
        )
    }

    /**
     * Copies the session values and re-resolves the plan from the current one. A different family
     * code runs bindFamily, which publishes itself. Otherwise the session child is selected, and
     * the state is republished without a cloud save, only when the child, role or plan changed.
     */
    internal suspend fun applySessionBinding(snapshot: SessionBindingSnapshot) {
        val previousRole = currentRole
        val previousPlan = subscriptionPlan
        currentRole = snapshot.currentRole
        sessionChildCode = snapshot.childCode
        sessionSubscriptionPlan = snapshot.subscriptionPlan
        sessionParentAuthenticated = snapshot.parentAuthenticated
        subscriptionPlan = resolvedSubscriptionPlan(subscriptionPlan)
        // A different family reloads everything through bindFamily
        if (snapshot.familyCode != boundFamilyCode) {
            bindFamily(snapshot.familyCode)
            return
        }
        val childChanged = applySessionChildSelection()
        if (childChanged || previousRole != currentRole || previousPlan != subscriptionPlan) {
            publishState(syncToCloud = false)
        }
    }

    /**
     * Removes the child and its ledgers, and a selected child is replaced by fallbackChildId or
     * EMPTY_CHILD_ID. This may remove the last active child; in that case the first remaining
     * child is re-enabled, and it is selected if nothing else was.
     */
    override suspend fun deleteChild(childId: String): String {
        val child = children.firstOrNull { it.id == childId }
            ?: error("未找到对应的孩子账号")
        children = children.filterNot { it.id == childId }
        rewardRequestLedgers.remove(childId)
        transactionLedgers.remove(childId)
        taskLedgers.remove(childId)
        if (currentChildId == childId) {
            // EMPTY_CHILD_ID marks that no child is selected; it stays so if no children remain.
            currentChildId = fallbackChildId(excluding = childId) ?: EMPTY_CHILD_ID
        }
        if (children.isNotEmpty() && children.none { it.isActive }) {
            val fallbackChildId = children.first().id
            children = children.mapIndexed { index, item ->
                if (index == 0) item.copy(isActive = true) else item
            }
            if (currentChildId == EMPTY_CHILD_ID) {
                currentChildId = fallbackChildId
            }
        }
        val snapshotUpdatedAt = DateTimeUtils.nowIso()
        publishState(snapshotUpdatedAt)
        persistFamilyStateImmediately(snapshotUpdatedAt)
        return rememberMessage("已删除孩子：${child.name}")
    }

    /**
     * Keeps only digits and requires exactly four. The message says whether protection was already
     * on with a hash, and it is returned without going into latestMessage.
     */
    override suspend fun updateParentAccessProtection(pin: String): String {
        val normalizedPin = normalizeParentAccessPin(pin)
        if (normalizedPin.length != 4) {
            error("家长访问 PIN 需为 4 位数字")
        }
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

    /**
     * Clears both the flag and the hash, so verifyParentAccess passes any PIN afterwards.
     */
    override suspend fun disableParentAccessProtection(): String {
        parentAccessProtectionEnabled = false
        parentAccessPinHash = null
        publishState()
        return rememberMessage("已关闭家长访问保护")
    }

    /**
     * Order matters: the jobs are cancelled before new data arrives, the local snapshot is read
     * first as a fallback, and polling starts only after bootstrap. Without a cloud or a code, the
     * local snapshot is applied if one exists; otherwise the current in-memory data stays as it
     * is.
     */
    private suspend fun bindFamily(familyCode: String?) {
        boundFamilyCode = familyCode
        syncJob?.cancel()
        pollJob?.cancel()
        val localState = loadLocalSnapshot(familyCode)

        if (!cloudRepository.isEnabled || familyCode.isNullOrBlank()) {
            localState?.let { applyRemoteState(it) }
            hasBootstrappedCloud = true
            applySessionChildSelection()
            publishState(syncToCloud = false)
            return
        }

        // While this is false, publishes from other coroutines skip the cloud save.
        hasBootstrappedCloud = false
        try {
            // The cloud copy wins. Without one, the local snapshot seeds the cloud and keeps its
            // timestamp; without either, the in-memory state is uploaded. Any failure, including
            // in those saves, falls back to the local snapshot.
            val remoteState = cloudRepository.loadFamilyState(familyCode)
            if (remoteState != null) {
                applyRemoteState(remoteState)
            } else if (localState != null) {
                // No cloud copy yet: seed it from the local snapshot.
                applyRemoteState(localState)
                cloudRepository.saveFamilyState(familyCode, cloudStateSnapshot(localState.updatedAt))
            } else {
                cloudRepository.saveFamilyState(familyCode, cloudStateSnapshot())
            }
        } catch (e: Throwable) {
            localState?.let { applyRemoteState(it) }
        }

        // publishState runs without a cloud save, so the freshly loaded state is not sent straight
        // back, although it is stamped with the current time.
        hasBootstrappedCloud = true
        startCloudPolling(familyCode)
        applySessionChildSelection()
        publishState(syncToCloud = false)
    }

    /**
     * Replaces every field except the role, taking them from a remote or local snapshot, and the
     * session still overrides the plan. The children are the non-placeholder CHILD profiles, or
     * the remote current child alone when that list is empty.
     */
    private fun applyRemoteState(remoteState: FamilyCloudState) {
        if (isApplyingRemoteState) return

        isApplyingRemoteState = true
        try {
            subscriptionPlan = remoteState.subscriptionPlan
            subscriptionPlan = resolvedSubscriptionPlan(subscriptionPlan)
            parentProfile = remoteState.parentProfile
            rewardItems = remoteState.rewardItems
            allocationConfig = remoteState.allocationConfig
            parentAccessProtectionEnabled = remoteState.parentAccessProtectionEnabled
            parentAccessPinHash = remoteState.parentAccessPinHash

            val roster = remoteState.children
                .filter { it.role == UserRole.CHILD && !isPlaceholderChild(it) }
                .ifEmpty {
                    remoteState.currentChild
                        .takeIf { it.role == UserRole.CHILD && !isPlaceholderChild(it) }
                        ?.let { listOf(it) }
                        .orEmpty()
                }
            children = roster

            // The old ledgers are cleared first, and buildLedgers then refills them only from the
            // remote lists.
            rewardRequestLedgers.clear()
            transactionLedgers.clear()
            taskLedgers.clear()

            if (children.isNotEmpty()) {
                // Tasks and transactions without a child id go to the remote current child when it
                // is in the roster, and otherwise to the first child.
                val fallbackChildId = when {
                    children.any { it.id == remoteState.currentChild.id } -> remoteState.currentChild.id
                    else -> children.first().id
                }
                buildLedgers(children, fallbackChildId, remoteState.activeTasks, remoteState.rewardRequests, remoteState.transactions)

                // Keeps the local selection when that child still exists, then tries the remote
                // current child, then the first child.
                currentChildId = when {
                    children.any { it.id == currentChildId } -> currentChildId
                    children.any { it.id == remoteState.currentChild.id } -> remoteState.currentChild.id
                    else -> children.first().id
                }
            } else {
                currentChildId = EMPTY_CHILD_ID
            }

            // publishState usually overwrites this afterwards with its own timestamp argument.
            updatedAt = remoteState.updatedAt
        } finally {
            isApplyingRemoteState = false
        }
    }

    /**
     * Rebuilds the per-child ledgers. Tasks and transactions without a child id are assigned
     * to [fallbackChildId]; task proof images and evidence records are sanitized on the way in.
     */
    private fun buildLedgers(
        children: List<UserProfile>,
        fallbackChildId: String,
        activeTasks: List<GrowthTask>,
        rewardRequests: List<RewardRedemption>,
        transactions: List<CoinTransaction>
    ) {
        // Every roster child starts with empty ledgers, so a child with no entries still has keys.
        children.forEach { child ->
            rewardRequestLedgers[child.id] = emptyList()
            transactionLedgers[child.id] = emptyList()
            taskLedgers[child.id] = emptyList()
        }

        activeTasks.forEach { task ->
            val targetChildId = task.childId ?: fallbackChildId
            val imageUrls = sanitizeProofImageUrls(task.proofImageUrls, task.proofImageUrl)
            taskLedgers[targetChildId] = taskLedgers[targetChildId].orEmpty() +
                task.copy(
                    childId = targetChildId,
                    proofImageUrl = imageUrls.firstOrNull(),
                    proofImageUrls = imageUrls,
                    evidenceRecords = sanitizeEvidenceRecords(task.evidenceRecords)
                )
        }
        // Reward requests are keyed by their own childId with no fallback, so a request for a
        // child outside the roster gets its own ledger.
        rewardRequests.forEach { request ->
            rewardRequestLedgers[request.childId] = rewardRequestLedgers[request.childId].orEmpty() + request
        }
        transactions.forEach { transaction ->
            val targetChildId = transaction.childId ?: fallbackChildId
            transactionLedgers[targetChildId] = transactionLedgers[targetChildId].orEmpty() +
                transaction.copy(childId = targetChildId)
        }
    }

    /**
     * Flattens every ledger, including any under an id not in children, and stamps each entry with
     * its ledger key. The result is what the cloud and the local file receive.
     */
    private fun cloudStateSnapshot(snapshotUpdatedAt: String = DateTimeUtils.nowIso()): FamilyCloudState {
        val aggregateTasks = buildList {
            taskLedgers.forEach { (snapshotChildId, ledgerTasks) ->
                ledgerTasks.forEach { task -> add(task.copy(childId = snapshotChildId)) }
            }
        }
        val aggregateRewardRequests = buildList {
            rewardRequestLedgers.forEach { (snapshotChildId, requests) ->
                requests.forEach { request ->
                    add(if (request.childId == snapshotChildId) request else request.copy(childId = snapshotChildId))
                }
            }
        }
        val aggregateTransactions = buildList {
            transactionLedgers.forEach { (snapshotChildId, ledgerTransactions) ->
                ledgerTransactions.forEach { transaction -> add(transaction.copy(childId = snapshotChildId)) }
            }
        }

        return FamilyCloudState(
            currentRole = currentRole,
            subscriptionPlan = subscriptionPlan,
            parentProfile = parentProfile,
            currentChild = currentChildOrPlaceholder(),
            children = children,
            activeTasks = aggregateTasks,
            rewardItems = rewardItems,
            rewardRequests = aggregateRewardRequests,
            transactions = aggregateTransactions,
            allocationConfig = allocationConfig,
            parentAccessProtectionEnabled = parentAccessProtectionEnabled,
            parentAccessPinHash = parentAccessPinHash,
            updatedAt = snapshotUpdatedAt
        )
    }

    /**
     * Example: with the parent not authenticated and a FREE session plan, the remote plan is kept;
     * once the parent is authenticated, the session plan is used whatever the remote says.
     */
    private fun resolvedSubscriptionPlan(remotePlan: SubscriptionPlan): SubscriptionPlan {
        return if (sessionParentAuthenticated || sessionSubscriptionPlan != SubscriptionPlan.FREE) {
            sessionSubscriptionPlan
        } else {
            remotePlan
        }
    }

    /**
     * Falls back to the first child, then to an inactive placeholder with EMPTY_CHILD_ID, a blank
     * name, no code and no PIN, which isPlaceholderChild filters out when states are read back.
     */
    private fun currentChildOrPlaceholder(): UserProfile {
        return children.firstOrNull { it.id == currentChildId }
            ?: children.firstOrNull()
            ?: UserProfile(
                id = EMPTY_CHILD_ID,
                name = "",
                role = UserRole.CHILD,
                parentId = parentProfile.id,
                isActive = false
            )
    }

    /**
     * Returns true only when the selection changed; an unmatched or already selected code leaves
     * it alone.
     */
    private fun applySessionChildSelection(): Boolean {
        val targetChildId = children.firstOrNull {
            it.childCode?.trim()?.uppercase() == sessionChildCode
        }?.id ?: return false

        if (targetChildId == currentChildId) return false

        currentChildId = targetChildId
        return true
    }

    private fun currentChild(): UserProfile {
        return currentChildOrPlaceholder()
    }
    /**
     * A profile counts as a placeholder only when its name, child code and PIN are all blank.
     */
    private fun isPlaceholderChild(child: UserProfile): Boolean {
        return child.name.isBlank() && child.childCode.isNullOrBlank() && child.childPin.isNullOrBlank()
    }

    private fun currentTasks(): List<GrowthTask> = taskLedgers[currentChildId].orEmpty()

    private fun childTasks(childId: String): List<GrowthTask> = taskLedgers[childId].orEmpty()

    private fun childTransactions(childId: String): List<CoinTransaction> = transactionLedgers[childId].orEmpty()

    /**
     * Overwrites updatedAt with now, emits the new view, writes the local snapshot file on the
     * caller's thread, and then schedules the cloud save. syncToCloud false is used for data that
     * came from the session or the cloud.
     */
    private fun publishState(now: String = DateTimeUtils.nowIso(), syncToCloud: Boolean = true) {
        updatedAt = now
        _familyState.value = buildFamilyState()
        persistLocalSnapshot(now)
        if (syncToCloud) {
            scheduleCloudSync()
        }
    }

    /**
     * Skips when the cloud is off, no family is bound, bootstrap is unfinished or a remote state
     * is being applied. Save errors are swallowed.
     */
    private fun scheduleCloudSync() {
        val familyCode = boundFamilyCode
        if (!cloudRepository.isEnabled || familyCode.isNullOrBlank() || !hasBootstrappedCloud || isApplyingRemoteState) return
        syncJob?.cancel()
        // Debounce: a newer change cancels this job before the save starts.
        syncJob = syncScope.launch {
            delay(250)
            runCatching {
                // The snapshot is built after the delay, so it reflects the state at save time.
                cloudRepository.saveFamilyState(familyCode, cloudStateSnapshot(updatedAt))
            }
        }
    }

    /**
     * Suspends until the save finishes and cancels any pending debounced save. It uses the same
     * skip conditions as scheduleCloudSync, and failures are ignored.
     */
    private suspend fun persistFamilyStateImmediately(
        snapshotUpdatedAt: String = updatedAt
    ) {
        val familyCode = boundFamilyCode
        if (!cloudRepository.isEnabled || familyCode.isNullOrBlank() || !hasBootstrappedCloud || isApplyingRemoteState) return
        syncJob?.cancel()
        runCatching {
            cloudRepository.saveFamilyState(familyCode, cloudStateSnapshot(snapshotUpdatedAt))
        }
    }

    /**
     * Writes the full aggregated snapshot as Gson JSON. Nothing is written when the code does not
     * normalize, and write errors are ignored.
     */
    private fun persistLocalSnapshot(
        snapshotUpdatedAt: String = updatedAt
    ) {
        val file = localSnapshotFile(boundFamilyCode) ?: return
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(gson.toJson(cloudStateSnapshot(snapshotUpdatedAt)), Charsets.UTF_8)
        }
    }

    /**
     * A missing or unreadable file gives null, so bindFamily then relies on the cloud copy or the
     * in-memory data.
     */
    private fun loadLocalSnapshot(familyCode: String?): FamilyCloudState? {
        val file = localSnapshotFile(familyCode) ?: return null
        if (!file.exists()) {
            return null
        }
        return runCatching {
            gson.fromJson(file.readText(Charsets.UTF_8), FamilyCloudState::class.java)
        }.getOrNull()
    }

    /**
     * The file is named family-<normalized code>.json inside family-snapshots, or null is returned
     * when the code does not normalize.
     */
    private fun localSnapshotFile(familyCode: String?): File? {
        val normalizedFamilyCode = cloudRepository.normalizeFamilyCode(familyCode) ?: return null
        return File(localSnapshotDir, "family-$normalizedFamilyCode.json")
    }

    /**
     * Loads the cloud copy every 5 seconds; a failed load skips that round, and only a newer state
     * is applied. Publishing with the remote timestamp and no cloud save makes the local updatedAt
     * equal the remote one, so the same state is neither applied again nor echoed back. The loop
     * runs until bindFamily cancels pollJob.
     */
    private fun startCloudPolling(familyCode: String) {
        if (!cloudRepository.isEnabled) return
        pollJob?.cancel()
        pollJob = syncScope.launch {
            while (true) {
                delay(5000)
                val remoteState = runCatching {
                    cloudRepository.loadFamilyState(familyCode)
                }.getOrNull() ?: continue
                if (isRemoteStateNewer(remoteState.updatedAt, updatedAt)) {
                    applyRemoteState(remoteState)
                    applySessionChildSelection()
                    publishState(remoteState.updatedAt, syncToCloud = false)
                }
            }
        }
    }

    // Falls back to plain string comparison when the remote timestamp can't be parsed.
    private fun isRemoteStateNewer(remoteUpdatedAt: String, localUpdatedAt: String): Boolean {
        val remote = DateTimeUtils.parse(remoteUpdatedAt) ?: return remoteUpdatedAt > localUpdatedAt
        // An unparseable local timestamp lets any parseable remote state win.
        val local = DateTimeUtils.parse(localUpdatedAt) ?: return true
        return remote.isAfter(local)
    }

    /**
     * Changes nothing when currentChildId matches no child, as with EMPTY_CHILD_ID.
     */
    private fun updateCurrentChild(transform: (UserProfile) -> UserProfile) {
        children = children.map { child ->
            if (child.id == currentChildId) transform(child) else child
        }
    }

    /**
     * Writes under currentChildId even when no child has that id.
     */
    private fun setCurrentTasks(tasks: List<GrowthTask>) {
        taskLedgers[currentChildId] = tasks
    }

    private fun replaceCurrentTask(taskId: String, transform: (GrowthTask) -> GrowthTask) {
        setCurrentTasks(currentTasks().map { task -> if (task.id == taskId) transform(task) else task })
    }

    private fun prependCurrentTransaction(transaction: CoinTransaction) {
        transactionLedgers[currentChildId] = listOf(transaction) + transactionLedgers[currentChildId].orEmpty()
    }

    private val familyId = "family-demo"
    private val parentAccessGrants = mutableMapOf<String, OffsetDateTime>()

    /**
     * Divides the tasks with approved progress dated today by the tasks that are not OFFERED,
     * ENDED or FAILED, with a divisor of at least 1. So 2 of 4 counted tasks give 0.5, and no
     * tasks give 0.
     */
    private fun completionRatio(tasks: List<GrowthTask>): Double {
        val today = LocalDate.now()
        val completedToday = tasks.count {
            hasApprovedProgress(it) && progressReferenceDate(it)?.toLocalDate() == today
        }
        val activeTasks = tasks.count { it.status != TaskStatus.OFFERED && it.status != TaskStatus.ENDED && it.status != TaskStatus.FAILED }
        return completedToday.toDouble() / max(activeTasks, 1)
    }

    private fun weeklyPlanSnapshot(tasks: List<GrowthTask>): Pair<Int, Int> {
        // The week starts on the Monday on or before today, and the end bound is exclusive.
        val weekStart = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val weekEndExclusive = weekStart.plusDays(7)
        val plannedTasks = tasks.filter { task -> taskOverlapsWeek(task, weekStart, weekEndExclusive) }
        // A task counts as completed when its progress date falls inside this week, and the count
        // is capped at the number of planned tasks.
        val completedCount = plannedTasks.count { task ->
            val completedDate = progressReferenceDate(task)?.toLocalDate() ?: return@count false
            hasApprovedProgress(task) && completedDate >= weekStart && completedDate < weekEndExclusive
        }.coerceAtMost(plannedTasks.size)
        return completedCount to plannedTasks.size
    }

    /**
     * A task spans from its accepted (else created) date to durationDays - 1 days later, or to its
     * completed or ended date when one parses. An unparseable start excludes it. Example: a 3-day
     * task accepted on a Sunday overlaps that week and the next.
     */
    private fun taskOverlapsWeek(task: GrowthTask, weekStart: LocalDate, weekEndExclusive: LocalDate): Boolean {
        val plannedStart = DateTimeUtils.parse(task.acceptedAt ?: task.createdAt)?.toLocalDate() ?: return false
        val plannedEnd = plannedStart.plusDays(max(task.durationDays - 1, 0).toLong())
        val effectiveEnd = DateTimeUtils.parse(task.completedAt ?: task.endedAt)?.toLocalDate() ?: plannedEnd
        return plannedStart < weekEndExclusive && !effectiveEnd.isBefore(weekStart)
    }

    /**
     * Sums positive amounts created in the current calendar month, so INCOME and REFUND entries
     * both count. Entries with unparseable dates are skipped.
     */
    private fun monthIncome(transactions: List<CoinTransaction>): Double {
        val currentMonth = YearMonth.now()
        val income = transactions
            .filter { it.amount > 0 }
            .filter {
                DateTimeUtils.parse(it.createdAt)?.toLocalDate()?.let { date -> YearMonth.from(date) == currentMonth } == true
            }
            .sumOf { it.amount }
        return roundToCoins(income)
    }

    private fun hasApprovedProgress(task: GrowthTask): Boolean {
        return task.status == TaskStatus.COMPLETED || task.approvedCheckins > 0
    }

    /**
     * Returns the first parseable of lastApprovedRecordAt, completedAt and, only when there are
     * approved check-ins, lastRecordReviewedAt or else createdAt. It returns null when none
     * parses.
     */
    private fun progressReferenceDate(task: GrowthTask): OffsetDateTime? {
        return listOfNotNull(
            DateTimeUtils.parse(task.lastApprovedRecordAt),
            DateTimeUtils.parse(task.completedAt),
            if (task.approvedCheckins > 0) {
                DateTimeUtils.parse(task.lastRecordReviewedAt) ?: DateTimeUtils.parse(task.createdAt)
            } else {
                null
            }
        ).firstOrNull()
    }

    /**
     * Counts open tasks over every child's ledger, so with a limit of 1, an active task for one
     * child blocks publishing for all children.
     */
    private fun canPublishMoreChallenges(): Boolean {
        val activeCount = taskLedgers.values
            .flatten()
            .count { task ->
                task.status in setOf(
                    TaskStatus.OFFERED,
                    TaskStatus.ACTIVE,
                    TaskStatus.PENDING,
                    TaskStatus.PENDING_SETTLEMENT
                )
            }
        return activeCount < subscriptionPlan.concurrentChallengeLimit
    }

    /**
     * Compares the trimmed stored titles with the already trimmed new title, case-sensitively,
     * among that child's open tasks only.
     */
    private fun hasDuplicateActiveTask(title: String, childId: String): Boolean {
        return taskLedgers[childId].orEmpty().any {
            it.status in setOf(
                TaskStatus.OFFERED,
                TaskStatus.ACTIVE,
                TaskStatus.PENDING,
                TaskStatus.PENDING_SETTLEMENT
            ) && it.title.trim() == title
        }
    }

    private fun sanitizeProofImageUrl(url: String?): String? {
        val value = url?.trim().orEmpty()
        if (value.isBlank()) return null
        return if (value.startsWith("seed://") || value.startsWith("local://")) null else value
    }

    private fun sanitizeProofImageUrls(urls: List<String>, fallbackUrl: String? = null): List<String> {
        val sanitized = urls.mapNotNull(::sanitizeProofImageUrl).distinct()
        return sanitized.ifEmpty {
            listOfNotNull(sanitizeProofImageUrl(fallbackUrl))
        }
    }

    /**
     * Records with no usable image, no note and no check-in are dropped. The rest get trimmed
     * notes, filtered images and at least 1 check-in.
     */
    private fun sanitizeEvidenceRecords(records: List<TaskEvidenceRecord>): List<TaskEvidenceRecord> {
        return records.mapNotNull { record ->
            val sanitizedImageUrls = record.allImageUrls
                .mapNotNull(::sanitizeProofImageUrl)
                .distinct()
            val sanitizedNote = record.note?.trim()?.takeIf { it.isNotBlank() }
            if (sanitizedImageUrls.isEmpty() && sanitizedNote == null && record.recordedCheckins <= 0) {
                null
            } else {
                record.copy(
                    note = sanitizedNote,
                    imageUrls = sanitizedImageUrls,
                    recordedCheckins = maxOf(record.recordedCheckins, 1)
                )
            }
        }
    }

    /**
     * recordedCheckins is at least 1, so a record is built for every approval. estimatedGain is
     * kept only when it is positive.
     */
    private fun buildEvidenceRecord(task: GrowthTask, approvedAt: String?): TaskEvidenceRecord? {
        val imageUrls = sanitizeProofImageUrls(task.proofImageUrls, task.proofImageUrl)
        val note = task.proofNote?.trim()?.takeIf { it.isNotBlank() }
        val recordedCheckins = task.pendingSubmittedCheckins.coerceAtLeast(1)
        val estimatedGain = task.lastRecordEstimatedGain?.takeIf { it > 0 }
        if (imageUrls.isEmpty() && note == null && recordedCheckins <= 0) return null
        return TaskEvidenceRecord(
            submittedAt = task.lastRecordSubmittedAt ?: task.submittedAt,
            approvedAt = approvedAt,
            note = note,
            imageUrls = imageUrls,
            recordedCheckins = recordedCheckins,
            estimatedGain = estimatedGain
        )
    }

    /**
     * Drops non-digits and keeps the first four: "12-345" gives "1234", and "123" gives null.
     */
    private fun normalizeChildPin(pin: String): String? {
        val digits = pin.filter { it.isDigit() }.take(4)
        return digits.takeIf { it.length == 4 }
    }

    /**
     * Unlike normalizeChildPin, this can return fewer than four digits, so callers check the
     * length.
     */
    private fun normalizeParentAccessPin(pin: String): String {
        return pin.filter { it.isDigit() }.take(4)
    }

    /**
     * Produces the 64-character lowercase hex SHA-256 of the UTF-8 digits.
     */
    private fun hashParentAccessPin(pin: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(pin.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
    }

    /**
     * Takes the highest numeric suffix after the last '-' in the existing codes, adds offset plus
     * 1 and pads to four digits. With KD-0012 the highest, it gives KD-0013, or KD-0015 with
     * offset 2; with no codes it gives KD-0001. Deleting the highest child lets its code be handed
     * out again.
     */
    private fun nextChildCode(offset: Int = 0): String {
        val next = (children.mapNotNull { it.childCode?.substringAfterLast('-')?.toIntOrNull() }.maxOrNull() ?: 0) + offset + 1
        return "KD-${next.toString().padStart(4, '0')}"
    }

    /**
     * Orders by most xp first, then child code, then id. The excluded id is skipped and the active
     * flag is ignored.
     */
    private fun fallbackChildId(excluding: String?): String? {
        return children
            .filterNot { it.id == excluding }
            .sortedWith(
                compareByDescending<UserProfile> { it.xp }
                    .thenBy { it.childCode }
                    .thenBy { it.id }
            )
            .firstOrNull()
            ?.id
    }

    private fun resolveLevel(xp: Int): Int {
        var level = 1
        // The level rises while xp meets the next level's requirement, and never passes maxLevel.
        while (level < LevelSystem.maxLevel && xp >= FinanceEngine.xpRequired(level + 1)) {
            level += 1
        }
        return level
    }

}
