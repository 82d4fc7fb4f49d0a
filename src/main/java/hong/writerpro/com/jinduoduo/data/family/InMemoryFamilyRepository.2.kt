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
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@Singleton
class InMemoryFamilyRepository(
    private val cloudRepository: FamilyCloudRepository,
    private val sessionStore: SessionStore,
    private val appContext: Context,
    private val gson: Gson
) : FamilyRepository {

    /**
     * SupervisorJob keeps one failed launch from cancelling the session collector or other sync
     * work.
     */
    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var pollJob: Job? = null
    private var syncJob: Job? = null
    private var boundFamilyCode: String? = null
    /**
     * When the cloud is disabled there is nothing to bootstrap, so this starts out already true.
     */
    private var hasBootstrappedCloud: Boolean = !cloudRepository.isEnabled
    private var isApplyingRemoteState: Boolean = false
    private var sessionChildCode: String? = null
    private var sessionParentAuthenticated: Boolean = false
    private var sessionSubscriptionPlan: SubscriptionPlan = SubscriptionPlan.FREE

    private var subscriptionPlan: SubscriptionPlan = SubscriptionPlan.FREE

    private var currentRole: UserRole = UserRole.PARENT

    private var parentAccessPinHash: String? = null

    private var parentAccessProtectionEnabled: Boolean = false

    private var parentProfile: UserProfile = UserProfile(
        id = "parent-001",
        name = "家长",
        role = UserRole.PARENT
    )

    private var children: List<UserProfile> = emptyList()

    private var currentChildId: String = "child-empty"

    private var updatedAt: String = DateTimeUtils.nowIso()

    private var allocationConfig: AccountAllocationConfig = AccountAllocationConfig.default

    private var rewardItems: List<RewardItem> = listOf(
        RewardItem(name = "周末动画片", requiredCoin = 15.0, category = RewardCategory.PRIVILEGE),
        RewardItem(name = "新文具", requiredCoin = 40.0, category = RewardCategory.REAL),
        RewardItem(name = "外出骑行", requiredCoin = 28.0, category = RewardCategory.PRIVILEGE)
    )

    private val rewardRequestLedgers: MutableMap<String, List<RewardRedemption>> = mutableMapOf()
    private val transactionLedgers: MutableMap<String, List<CoinTransaction>> = mutableMapOf()
    private val taskLedgers: MutableMap<String, List<GrowthTask>> = mutableMapOf()
    /**
     * The directory is created on first access, not at construction.
     */
    private val localSnapshotDir by lazy {
        File(appContext.filesDir, "family-snapshots").apply { mkdirs() }
    }

    /**
     * Built during construction, so every field this state reads must be declared above this line.
     * Kotlin initializes properties in declaration order, and a field moved below would still be
     * unset here.
     */
    private val _familyState = MutableStateFlow(buildFamilyState())
    override val familyState: StateFlow<FamilyCloudState> = _familyState.asStateFlow()

    private val _latestMessage = MutableStateFlow(defaultLatestMessage())
    override val latestMessage: StateFlow<String> = _latestMessage.asStateFlow()

    init {
        syncScope.launch { sessionStore.ensureFamilyCode() }
        // Follow session changes and bind the family code they carry.
        syncScope.launch {
            // The triple plus distinctUntilChanged means the collector runs only when the family
            // code, child code or parent flag actually changes.
            sessionStore.session
                .map { session ->
                    Triple(
                        cloudRepository.normalizeFamilyCode(session.familyCode.orEmpty()),
                        session.childCode,
                        session.parentAuthenticated
                    )
                }
                .distinctUntilChanged()
                .collect { (familyCode, childCode, parentAuthenticated) ->
                    sessionChildCode = childCode
                    sessionParentAuthenticated = parentAuthenticated
                    // An invalid code normalizes to null and leaves the current binding in place.
                    // Re-emitting the already bound code does not rebind.
                    if (familyCode != null && familyCode != boundFamilyCode) {
                        bindFamily(familyCode)
                    }
                }
        }
    }

    override fun selectChild(childId: String): Boolean {
        // An unknown id is refused and the selection is kept.
        if (children.none { it.id == childId }) return false
        // Reselecting the current child succeeds without publishing a redundant state.
        if (currentChildId == childId) return true
        currentChildId = childId
        publishState()
        return true
    }

    override fun childOverviewSnapshots(): List<FamilyChildOverviewSnapshot> {
        return children.map { child ->
            val tasks = taskLedgers[child.id].orEmpty()
            val transactions = transactionLedgers[child.id].orEmpty()
            // first is the recorded count, second is the total count.
            val weekly = weeklyPlanSnapshot(tasks)
            FamilyChildOverviewSnapshot(
                childId = child.id,
                completionRate = completionRatio(tasks),
                weeklyRecordedCount = weekly.first,
                weeklyTotalCount = weekly.second,
                monthIncome = monthIncome(transactions),
                hasActivity = tasks.isNotEmpty() || transactions.isNotEmpty()
            )
        }
    }

    override fun verifyParentAccess(pin: String): Boolean {
        // With protection off or no stored hash, any PIN passes, including an empty one.
        if (!parentAccessProtectionEnabled || parentAccessPinHash.isNullOrBlank()) return true
        val normalizedPin = normalizeParentAccessPin(pin)
        // A PIN that is not exactly 4 characters after normalization is rejected without hashing.
        if (normalizedPin.length != 4) return false
        return hashParentAccessPin(normalizedPin) == parentAccessPinHash
    }

    override fun evidenceDecision(task: GrowthTask): EvidenceDecision {
        val child = currentChild()
        return TaskRules.evidenceDecision(task, child.creditScore)
    }

    override fun hasRecordedTaskToday(task: GrowthTask): Boolean {
        return TaskRules.hasRecordedTaskToday(task)
    }

    override suspend fun bindToExistingFamily(code: String): String {
        val normalizedCode = cloudRepository.normalizeFamilyCode(code)
            ?: error(rememberMessage("家庭码格式不正确"))
        bindFamily(normalizedCode)
        return rememberMessage("已绑定家庭码：$normalizedCode")
    }

    override suspend fun childLoginByCode(code: String, pin: String): String {
        // Both sides are trimmed and upper-cased, so the code match ignores case and surrounding
        // spaces. The PIN must match exactly.
        val normalizedCode = code.trim().uppercase()
        val normalizedPin = normalizeChildPin(pin) ?: error(rememberMessage("孩子 PIN 需为 4 位数字"))
        val child = children.firstOrNull { profile ->
            profile.childCode?.trim()?.uppercase() == normalizedCode &&
                profile.childPin == normalizedPin
        } ?: error(rememberMessage("孩子账号或 PIN 错误"))
        val loginCode = performChildLogin(child)
        return loginCode
    }

    private fun rememberMessage(message: String): String {
        _latestMessage.value = message
        return message
    }

    private fun defaultLatestMessage(): String {
        return "欢迎来到金成长，专注儿童良好习惯培养"
    }

    private fun performChildLogin(child: UserProfile): String {
        // Throws before the child or role changes, so a refused login leaves the state untouched.
        if (child.isActive.not()) {
            error(rememberMessage("该孩子账号已停用，请联系家长开启"))
        }
        currentChildId = child.id
        currentRole = UserRole.CHILD
        // The login message is set right after, so publishing is told not to emit its own message.
        publishState(emitMessage = false)
        rememberMessage("孩子登录成功：${child.name}")
        // A child without a code yields an empty string rather than null.
        return child.childCode.orEmpty()
    }
}
