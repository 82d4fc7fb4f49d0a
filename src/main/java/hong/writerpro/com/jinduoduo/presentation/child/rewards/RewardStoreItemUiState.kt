/*
 * One store entry: preformatted texts plus redeemable and pending flags.
 */
package hong.writerpro.com.jinduoduo.presentation.child.rewards

data class RewardStoreItemUiState(
    val id: String,
    val title: String,
    val costText: String,
    val actionText: String,
    val canRedeem: Boolean,
    val isPending: Boolean
)
