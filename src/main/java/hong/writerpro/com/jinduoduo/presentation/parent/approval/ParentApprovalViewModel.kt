/*
 * Turns the repository's family state into the parent approval screen's state and passes parent
 * actions back to the repository. familyState is mapped through mapState and held as a StateFlow
 * that starts from a default ParentApprovalUiState. Each action launches a coroutine in
 * viewModelScope and only calls the repository. The screen changes when familyState emits again,
 * not through the action's own return. mapState sorts active tasks by status into records and
 * settlements, and takes the payout figures from the current child.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.approval

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import hong.writerpro.com.jinduoduo.core.toCoins
import hong.writerpro.com.jinduoduo.data.family.FamilyRepository
import hong.writerpro.com.jinduoduo.domain.logic.FinanceEngine
import hong.writerpro.com.jinduoduo.domain.model.FamilyCloudState
import hong.writerpro.com.jinduoduo.domain.model.GrowthTask
import hong.writerpro.com.jinduoduo.domain.model.RedemptionStatus
import hong.writerpro.com.jinduoduo.domain.model.TaskStatus
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class ParentApprovalViewModel @Inject constructor(
    private val familyRepository: FamilyRepository
) : ViewModel() {

    /**
     * WhileSubscribed(5_000) keeps the upstream collection alive for five seconds after the last
     * collector leaves, so a short gap does not restart it.
     */
    val uiState: StateFlow<ParentApprovalUiState> = familyRepository.familyState
        .map(::mapState)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ParentApprovalUiState())

    /**
     * No result is returned; the approval shows up only when the repository emits an updated
     * familyState.
     */
    fun approveTask(taskId: String) {
        viewModelScope.launch { familyRepository.approveTask(taskId) }
    }

    fun rejectTask(taskId: String, reason: String) {
        viewModelScope.launch { familyRepository.rejectTask(taskId, reason) }
    }

    fun settleTask(taskId: String) {
        viewModelScope.launch { familyRepository.settleTask(taskId) }
    }

    /**
     * Takes no id, so the repository decides which payout is confirmed.
     */
    fun confirmPendingPayout() {
        viewModelScope.launch { familyRepository.confirmPendingPayout() }
    }

    fun approveRewardRequest(requestId: String) {
        viewModelScope.launch { familyRepository.approveRewardRequest(requestId) }
    }

    fun rejectRewardRequest(requestId: String) {
        viewModelScope.launch { familyRepository.rejectRewardRequest(requestId) }
    }

    internal fun mapState(state: FamilyCloudState): ParentApprovalUiState {
        val activeTasks = state.activeTasks
        // Tasks whose status is neither PENDING nor PENDING_SETTLEMENT appear in no list. With two
        // PENDING tasks and one PENDING_SETTLEMENT task, the summary counts read "2" and "1".
        val pendingRecords = activeTasks.filter { it.status == TaskStatus.PENDING }
        val pendingSettlements = activeTasks.filter { it.status == TaskStatus.PENDING_SETTLEMENT }
        val child = state.currentChild
        // canConfirm is true only for a strictly positive pending balance, so a zero balance
        // disables confirmation. Reward requests are narrowed to PENDING ones.
        return ParentApprovalUiState(
            hasChildren = state.children.isNotEmpty(),
            summaries = listOf(
                ApprovalSummaryUiState("审核记录", pendingRecords.size.toString()),
                ApprovalSummaryUiState("待结算", pendingSettlements.size.toString()),
                ApprovalSummaryUiState("待兑付", child.pendingPayoutBalance.toCoins())
            ),
            pendingRecords = pendingRecords.map(::mapPendingRecord),
            pendingSettlements = pendingSettlements.map(::mapPendingSettlement),
            payout = PayoutUiState(
                childName = child.name,
                childCode = child.childCode.orEmpty(),
                pendingValue = child.pendingPayoutBalance.toCoins(),
                settledValue = child.settledPayoutBalance.toCoins(),
                canConfirm = child.pendingPayoutBalance > 0.0
            ),
            rewardRequests = state.rewardRequests.filter { it.status == RedemptionStatus.PENDING }
        )
    }

    /**
     * Both progress values are capped at effectivePlannedCheckins. With 10 planned, 12 approved
     * and 11 projected, both texts show 10/10.
     */
    private fun mapPendingRecord(task: GrowthTask): PendingRecordUiState {
        val currentProgress = task.approvedCheckins
            .coerceAtMost(task.effectivePlannedCheckins)
        val nextProgress = task.projectedCompletedCheckins.coerceAtMost(task.effectivePlannedCheckins)
        return PendingRecordUiState(
            id = task.id,
            title = task.title,
            principalText = "本金 ${task.principal.toCoins()}",
            note = task.proofNote ?: "孩子未填写补充说明",
            progressText = "当前 $currentProgress/${task.effectivePlannedCheckins}",
            nextProgressText = "通过后 $nextProgress/${task.effectivePlannedCheckins}",
            proofImageUrls = task.allProofImageUrls,
            hasPhoto = task.allProofImageUrls.isNotEmpty()
        )
    }

    /**
     * The settlement uses approvedCheckins, not the projected count, so it reflects only checkins
     * that were already approved.
     */
    private fun mapPendingSettlement(task: GrowthTask): PendingSettlementUiState {
        val settlement = FinanceEngine.calculateTaskSettlement(
            principal = task.principal,
            rate = task.rewardRate,
            completionRate = task.completionRate,
            plannedCheckins = task.effectivePlannedCheckins,
            completedCheckins = task.approvedCheckins
        )
        // The completion rate is shown as a whole percent and cut off rather than rounded: 0.876
        // becomes 87%.
        return PendingSettlementUiState(
            id = task.id,
            title = task.title,
            principalText = "本金 ${task.principal.toCoins()}",
            progressText = "完成 ${task.approvedCheckins}/${task.effectivePlannedCheckins}",
            payoutText = "预计兑付 ${settlement.payout.toCoins()}",
            completionRateText = "完成率 ${(settlement.completionRate * 100).toInt()}%"
        )
    }
}
