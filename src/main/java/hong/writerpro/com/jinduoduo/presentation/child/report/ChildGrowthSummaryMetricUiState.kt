/*
 * Holds one summary metric as display strings, tone included as text.
 */
package hong.writerpro.com.jinduoduo.presentation.child.report

data class ChildGrowthSummaryMetricUiState(
    val title: String,
    val value: String,
    val subtitle: String,
    val tone: String
)
