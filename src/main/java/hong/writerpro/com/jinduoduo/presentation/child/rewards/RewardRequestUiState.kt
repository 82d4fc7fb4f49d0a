/*
 * Display row for one redemption request; status keeps the raw RedemptionStatus beside its
 * preformatted text.
 */
package hong.writerpro.com.jinduoduo.presentation.child.rewards

import hong.writerpro.com.jinduoduo.domain.model.RedemptionStatus

data class RewardRequestUiState(
    val id: String,
    val title: String,
    val timeText: String,
    val statusText: String,
    val status: RedemptionStatus
)
