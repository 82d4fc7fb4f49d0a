/*
 * Bundles the monthly insight data the PDF exporter reads: a score text, metric rows, month labels
 * that line up by index with each trend series, risks and suggestions.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

data class MonthlyInsightsUiState(
    val overallScoreText: String,
    val metrics: List<InsightMetricUiState>,
    val monthLabels: List<String>,
    val trendSeries: List<TrendSeriesUiState>,
    val risks: List<RiskAlertUiState>,
    val suggestions: List<InsightSuggestionUiState>,
    val fallbackSuggestions: List<String>,
    val suggestionModeTitle: String? = null,
    val suggestionModeSubtitle: String? = null,
    val shareReportText: String = ""
)
