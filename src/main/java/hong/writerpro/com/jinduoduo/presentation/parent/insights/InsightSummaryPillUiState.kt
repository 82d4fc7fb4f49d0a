/*
 * Immutable title, value and tone text for one summary pill, compared field by field.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

data class InsightSummaryPillUiState(
    val title: String,
    val value: String,
    val tone: String
)
