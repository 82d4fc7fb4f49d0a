/*
 * Groups reward store items under one displayed category title.
 */
package hong.writerpro.com.jinduoduo.presentation.child.rewards

data class RewardStoreCategoryUiState(
    val title: String,
    val items: List<RewardStoreItemUiState>
)
