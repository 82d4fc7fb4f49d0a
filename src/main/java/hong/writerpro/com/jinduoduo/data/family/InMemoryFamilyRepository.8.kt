package hong.writerpro.com.jinduoduo.data.family

import hong.writerpro.com.jinduoduo.core.DateTimeUtils
import hong.writerpro.com.jinduoduo.data.cloud.FamilyCloudRepository
import hong.writerpro.com.jinduoduo.domain.model.AccountAllocationConfig
import hong.writerpro.com.jinduoduo.domain.model.CoinTransaction
import hong.writerpro.com.jinduoduo.domain.model.FamilyCloudState
import hong.writerpro.com.jinduoduo.domain.model.GrowthTask
import hong.writerpro.com.jinduoduo.domain.model.RewardItem
import hong.writerpro.com.jinduoduo.domain.model.RewardRedemption
import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan
import hong.writerpro.com.jinduoduo.domain.model.UserProfile
import hong.writerpro.com.jinduoduo.domain.model.UserRole
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Job

@Singleton
class InMemoryFamilyRepository @Inject constructor(
    private val cloudRepository: FamilyCloudRepository
) : FamilyRepository {
    private var currentRole = UserRole.GUEST
    private var subscriptionPlan = SubscriptionPlan.FREE
    private var sessionSubscriptionPlan = SubscriptionPlan.FREE
    private var parentProfile = UserProfile(
        id = "parent-empty",
        nickname = "",
        role = UserRole.PARENT
    )
    private var children: List<UserProfile> = emptyList()
    private var currentChildId = ""
    private var rewardItems = emptyList<RewardItem>()
    private var allocationConfig = AccountAllocationConfig()
    private var updatedAt = ""
    private var boundFamilyCode: String? = null
    private var hasBootstrappedCloud = false
    private var isApplyingRemoteState = false
    private var syncJob: Job? = null
    private var pollJob: Job? = null
    private var sessionParentAuthenticated = false
    private var sessionChildCode: String? = null
    private var parentAccessProtectionEnabled = false
    private var parentAccessPinHash: String? = null

    private val rewardRequestLedgers = mutableMapOf<String, List<RewardRedemption>>()
    private val transactionLedgers = mutableMapOf<String, List<CoinTransaction>>()
    private val taskLedgers = mutableMapOf<String, List<GrowthTask>>()

    private suspend fun bindFamily(familyCode: String?) {
        boundFamilyCode = familyCode
        // Cancel the previous family's sync and poll jobs first, so they can't keep running
        // against the new binding.
        syncJob?.cancel()
        pollJob?.cancel()
        val localState = loadLocalSnapshot(familyCode)

        // Without cloud or a family code, only the local snapshot is applied. The bootstrap still
        // counts as done so the state can be published.
        if (!cloudRepository.isEnabled() || familyCode.isNullOrBlank()) {
            localState?.let { applyRemoteState(it) }
            hasBootstrappedCloud = true
            applySessionChildSelection()
            publishState(syncToCloud = false)
            return
        }

        // Stays false until the cloud state has been loaded or seeded below.
        hasBootstrappedCloud = false
        try {
            val remoteState = cloudRepository.loadFamilyState(familyCode)
            if (remoteState != null) {
                applyRemoteState(remoteState)
            } else if (localState != null) {
                // No cloud copy yet: seed it from the local snapshot.
                applyRemoteState(localState)
                // Seeding keeps the local snapshot's timestamp rather than stamping the current
                // time.
                cloudRepository.saveFamilyState(familyCode, cloudStateSnapshot(localState.updatedAt))
            } else {
                cloudRepository.saveFamilyState(familyCode, cloudStateSnapshot())
            }
        } catch (e: Throwable) {
            // Any cloud failure falls back to the local snapshot, and polling still starts
            // afterwards.
            localState?.let { applyRemoteState(it) }
        }

        hasBootstrappedCloud = true
        startCloudPolling(familyCode)
        applySessionChildSelection()
        publishState(syncToCloud = false)
    }

    private fun applyRemoteState(remoteState: FamilyCloudState) {
        // Nested calls during an apply are ignored. The finally block clears the flag even if
        // applying throws.
        if (isApplyingRemoteState) return

        isApplyingRemoteState = true
        try {
            subscriptionPlan = remoteState.subscriptionPlan
            // A plan held by the session overrides the remote one. See resolvedSubscriptionPlan.
            subscriptionPlan = resolvedSubscriptionPlan(subscriptionPlan)
            parentProfile = remoteState.parentProfile
            rewardItems = remoteState.rewardItems
            allocationConfig = remoteState.allocationConfig
            parentAccessProtectionEnabled = remoteState.parentAccessProtectionEnabled
            parentAccessPinHash = remoteState.parentAccessPinHash

            // Only real, non-placeholder children count. If the list has none, the remote current
            // child alone becomes the roster, when it qualifies.
            val roster = remoteState.children
                .filter { it.role == UserRole.CHILD && !isPlaceholderChild(it) }
                .ifEmpty {
                    remoteState.currentChild
                        .takeIf { it.role == UserRole.CHILD && !isPlaceholderChild(it) }
                        ?.let { listOf(it) }
                        .orEmpty()
                }
            children = roster

            // Clearing first means children removed remotely leave no ledgers behind.
            rewardRequestLedgers.clear()
            transactionLedgers.clear()
            taskLedgers.clear()

            if (children.isNotEmpty()) {
                // Tasks and transactions without a child id go to the remote current child when it
                // is in the roster, otherwise to the first child.
                val fallbackChildId = when {
                    children.any { it.id == remoteState.currentChild.id } -> remoteState.currentChild.id
                    else -> children.first().id
                }
                buildLedgers(children, fallbackChildId, remoteState.activeTasks, remoteState.rewardRequests, remoteState.transactions)

                // A local selection that still exists is kept. Otherwise the remote choice is
                // used, then the first child.
                currentChildId = when {
                    children.any { it.id == currentChildId } -> currentChildId
                    children.any { it.id == remoteState.currentChild.id } -> remoteState.currentChild.id
                    else -> children.first().id
                }
            } else {
                // Same id as the placeholder from currentChildOrPlaceholder.
                currentChildId = "child-empty"
            }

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
        // Every rostered child gets a ledger entry, even with no items.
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
        // Reward requests have no fallback and are filed under their own child id. An id outside
        // the roster still gets a ledger and is included in snapshots.
        rewardRequests.forEach { request ->
            rewardRequestLedgers[request.childId] = rewardRequestLedgers[request.childId].orEmpty() + request
        }
        transactions.forEach { transaction ->
            val targetChildId = transaction.childId ?: fallbackChildId
            transactionLedgers[targetChildId] = transactionLedgers[targetChildId].orEmpty() +
                transaction.copy(childId = targetChildId)
        }
    }

    private fun cloudStateSnapshot(snapshotUpdatedAt: String = DateTimeUtils.nowIso()): FamilyCloudState {
        // Each item's child id is rewritten to the ledger key it is stored under.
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

    private fun resolvedSubscriptionPlan(remotePlan: SubscriptionPlan): SubscriptionPlan {
        // The session plan wins when the parent is authenticated or the session plan isn't FREE.
        // For example, a FREE session with no parent login takes the remote plan.
        return if (sessionParentAuthenticated || sessionSubscriptionPlan != SubscriptionPlan.FREE) {
            sessionSubscriptionPlan
        } else {
            remotePlan
        }
    }

    private fun currentChildOrPlaceholder(): UserProfile {
        // Fallback order is the selected child, then the first child, then an inactive
        // placeholder.
        return children.firstOrNull { it.id == currentChildId }
            ?: children.firstOrNull()
            ?: UserProfile(
                id = "child-empty",
                nickname = "",
                role = UserRole.CHILD,
                parentId = parentProfile.id,
                isActivated = false
            )
    }

    private fun applySessionChildSelection(): Boolean {
        val targetChildId = children.firstOrNull {
            // Child codes are compared trimmed and upper-cased, so sessionChildCode must already
            // be in that form to match.
            it.childCode?.trim()?.uppercase() == sessionChildCode
        }?.id ?: return false

        // Returns true only when the selection actually changed.
        if (targetChildId == currentChildId) return false

        currentChildId = targetChildId
        return true
    }

    private fun currentChild(): UserProfile {
        return currentChildOrPlaceholder()
    }
}
