/*
 * Immutable display data for one weekly insight: a summary, metrics, highlights, alerts and a
 * single recommendation.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

data class WeeklyInsightsUiState(
    val summaryText: String,
    val metrics: List<InsightMetricUiState>,
    val highlights: List<String>,
    val alerts: List<String>,
    val recommendation: String
)
