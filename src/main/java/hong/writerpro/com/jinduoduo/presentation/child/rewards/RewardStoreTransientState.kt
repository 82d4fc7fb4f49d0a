/*
 * Short-lived message and in-progress item id, both null by default.
 */
package hong.writerpro.com.jinduoduo.presentation.child.rewards

internal data class RewardStoreTransientState(
    val message: String? = null,
    val redeemingItemId: String? = null
)
