/*
 * Whole reward store screen state; the defaults give an empty screen showing zero coins, no lists
 * and no message.
 */
package hong.writerpro.com.jinduoduo.presentation.child.rewards

data class RewardStoreUiState(
    val childName: String = "",
    val availableCoinsText: String = "0.00",
    val categories: List<RewardStoreCategoryUiState> = emptyList(),
    val recentRequests: List<RewardRequestUiState> = emptyList(),
    val message: String? = null
)
