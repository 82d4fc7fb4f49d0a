/*
 * Immutable snapshot of one family's account: role, plan, parent, selected child, children, tasks,
 * rewards, redemption requests, coin transactions, allocation settings and optional access PIN
 * hash.
 */
package hong.writerpro.com.jinduoduo.domain.model

data class FamilyCloudState(
    val currentRole: UserRole,
    val subscriptionPlan: SubscriptionPlan,
    val parentProfile: UserProfile,
    val currentChild: UserProfile,
    val children: List<UserProfile>,
    val activeTasks: List<GrowthTask>,
    val rewardItems: List<RewardItem>,
    val rewardRequests: List<RewardRedemption>,
    val transactions: List<CoinTransaction>,
    val allocationConfig: AccountAllocationConfig,
    val parentAccessProtectionEnabled: Boolean,
    val parentAccessPinHash: String? = null,
    val updatedAt: String
)
