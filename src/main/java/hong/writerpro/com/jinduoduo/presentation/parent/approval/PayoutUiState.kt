/*
 * Holds the payout section's preformatted text and whether confirming is enabled.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.approval

data class PayoutUiState(
    val childName: String = "",
    val childCode: String = "",
    val pendingValue: String = "",
    val settledValue: String = "",
    val canConfirm: Boolean = false
)
