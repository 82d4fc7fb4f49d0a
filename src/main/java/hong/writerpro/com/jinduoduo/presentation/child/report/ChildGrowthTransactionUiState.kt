/*
 * Holds one transaction row as display text; isPositive carries the sign apart from amountText.
 */
package hong.writerpro.com.jinduoduo.presentation.child.report

data class ChildGrowthTransactionUiState(
    val id: String,
    val title: String,
    val timeText: String,
    val amountText: String,
    val isPositive: Boolean
)
