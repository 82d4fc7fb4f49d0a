/*
 * Holds one summary entry as a title with its text value.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.approval

data class ApprovalSummaryUiState(
    val title: String,
    val value: String
)
