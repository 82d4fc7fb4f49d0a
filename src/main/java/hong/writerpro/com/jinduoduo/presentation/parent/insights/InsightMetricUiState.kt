/*
 * Holds one insight metric as four plain strings; as a data class, equality compares all four
 * fields.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

data class InsightMetricUiState(
    val title: String,
    val value: String,
    val subtitle: String,
    val tone: String
)
