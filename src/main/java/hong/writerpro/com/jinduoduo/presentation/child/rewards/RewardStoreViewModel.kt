/*
 * Builds the child's reward store screen state by merging the shared family state with a local
 * transient state that tracks the redemption in flight and the last message. uiState is recomputed
 * whenever either flow emits: it groups reward items by category, picks each item's action label,
 * and lists recent requests. redeem writes to transient state before and after calling the
 * repository, so every button stays locked while a request runs, and clearMessage dismisses the
 * result text.
 */
package hong.writerpro.com.jinduoduo.presentation.child.rewards

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import hong.writerpro.com.jinduoduo.core.DateTimeUtils
import hong.writerpro.com.jinduoduo.core.toCoins
import hong.writerpro.com.jinduoduo.data.family.FamilyRepository
import hong.writerpro.com.jinduoduo.domain.model.RedemptionStatus
import hong.writerpro.com.jinduoduo.domain.model.RewardCategory
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class RewardStoreViewModel @Inject constructor(
    private val familyRepository: FamilyRepository
) : ViewModel() {
    /**
     * Holds only screen-local state, which is the item being redeemed and the last message, and is
     * combined with repository state so a change re-renders the screen without going through the
     * repository.
     */
    private val transientState = MutableStateFlow(RewardStoreTransientState())
    private val timeFormatter = DateTimeFormatter.ofPattern("M月d日 HH:mm")

    /**
     * WhileSubscribed(5_000) keeps the combined flow running for five seconds after the last
     * collector leaves, and an empty RewardStoreUiState is shown until the first combined
     * emission.
     */
    val uiState: StateFlow<RewardStoreUiState> = combine(
        familyRepository.familyState,
        transientState
    ) { state, transient ->
        val child = state.currentChild
        RewardStoreUiState(
            childName = child.name,
            availableCoinsText = child.spendingAccount.toCoins(),
            categories = RewardCategory.entries.mapNotNull { category ->
                val items = state.rewardItems
                    .filter { it.category == category }
                    .map { item ->
                        val isPending = state.rewardRequests.any {
                            it.item.id == item.id && it.status == RedemptionStatus.PENDING
                        }
                        val canAfford = child.spendingAccount >= item.cost
                        RewardStoreItemUiState(
                            id = item.id,
                            title = item.title,
                            costText = "${item.cost.toCoins()} 金币",
                            actionText = when {
                                transient.redeemingItemId == item.id -> "提交中..."
                                isPending -> "待审核"
                                canAfford -> "兑换"
                                else -> "金币不足"
                            },
                            canRedeem = !isPending && canAfford && transient.redeemingItemId == null,
                            isPending = isPending
                        )
                    }
                if (items.isEmpty()) null else RewardStoreCategoryUiState(category.title, items)
            },
            recentRequests = state.rewardRequests.take(6).map { redemption ->
                RewardRequestUiState(
                    id = redemption.id,
                    title = redemption.item.title,
                    timeText = formatTime(redemption.requestedAt),
                    statusText = redemption.status.title,
                    status = redemption.status
                )
            },
            message = transient.message
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), RewardStoreUiState())

    fun redeem(itemId: String) {
        viewModelScope.launch {
            // Clears the old message and marks the item before the suspending call, so the
            // submitting label appears at once.
            transientState.update { it.copy(message = null, redeemingItemId = itemId) }
            runCatching {
                familyRepository.requestRewardRedemption(itemId)
            }.onSuccess { result ->
                transientState.update { it.copy(message = result, redeemingItemId = null) }
            }.onFailure { exception ->
                transientState.update { it.copy(message = exception.message ?: "兑换失败", redeemingItemId = null) }
            }
        }
    }

    fun clearMessage() {
        transientState.update { it.copy(message = null) }
    }

    private fun formatTime(value: String?): String {
        // When DateTimeUtils.parse yields null, a "just submitted" placeholder is shown instead of
        // a time.
        val parsed = DateTimeUtils.parse(value) ?: return "刚刚提交"
        return parsed.format(timeFormatter)
    }
}

/**
 * Because this when has no else branch, adding a RewardCategory constant will not compile until it
 * is given a title here.
 */
private val RewardCategory.title: String
    get() = when (this) {
        RewardCategory.VIRTUAL -> "虚拟奖励"
        RewardCategory.REAL -> "实物奖励"
        RewardCategory.PRIVILEGE -> "特权奖励"
    }

private val RedemptionStatus.title: String
    get() = when (this) {
        RedemptionStatus.PENDING -> "待审核"
        RedemptionStatus.APPROVED -> "已通过"
        RedemptionStatus.REJECTED -> "已退回"
    }
