/*
 * Immutable, preformatted text for one settlement awaiting parent approval, where every field is a
 * ready-to-show String.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.approval

data class PendingSettlementUiState(
    val id: String,
    val title: String,
    val principalText: String,
    val progressText: String,
    val payoutText: String,
    val completionRateText: String
)
