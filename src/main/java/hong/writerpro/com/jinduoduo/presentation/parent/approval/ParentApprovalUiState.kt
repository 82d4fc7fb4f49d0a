/*
 * Holds the parent approval screen's state. Every field has an empty, false or default value, so a
 * fresh instance shows no children and nothing pending.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.approval

import hong.writerpro.com.jinduoduo.domain.model.RewardRedemption

data class ParentApprovalUiState(
    val hasChildren: Boolean = false,
    val summaries: List<ApprovalSummaryUiState> = emptyList(),
    val pendingRecords: List<PendingRecordUiState> = emptyList(),
    val pendingSettlements: List<PendingSettlementUiState> = emptyList(),
    val payout: PayoutUiState = PayoutUiState(),
    val rewardRequests: List<RewardRedemption> = emptyList()
)
