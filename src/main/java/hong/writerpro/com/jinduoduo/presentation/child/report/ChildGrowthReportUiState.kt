/*
 * Carries a child growth report screen's rank, summary, monthly, trend, account, archive and
 * transaction content as ready-formatted strings and nested item lists.
 */
package hong.writerpro.com.jinduoduo.presentation.child.report

/**
 * Every field has a default, so the no-argument constructor gives an empty state with
 * supportsReports false, blank texts and empty lists; as a data class, copy produces changed
 * states.
 */
data class ChildGrowthReportUiState(
    val supportsReports: Boolean = false,
    val rankTitle: String = "",
    val levelStarsText: String = "",
    val rankProgressText: String = "",
    val summaryMetrics: List<ChildGrowthSummaryMetricUiState> = emptyList(),
    val detailTiles: List<ChildGrowthDetailTileUiState> = emptyList(),
    val monthlyPeriodText: String = "",
    val overallScoreText: String = "",
    val monthlyMetrics: List<ChildGrowthMonthlyMetricUiState> = emptyList(),
    val monthLabels: List<String> = emptyList(),
    val trendSeries: List<ChildGrowthTrendSeriesUiState> = emptyList(),
    val accountMetrics: List<ChildGrowthAccountUiState> = emptyList(),
    val archiveRecords: List<ChildGrowthArchiveRecordUiState> = emptyList(),
    val transactions: List<ChildGrowthTransactionUiState> = emptyList()
)
