/*
 * Carries the child name, period text and insights for one PDF export.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

data class MonthlyReportPdfExportInput(
    val childName: String,
    val periodText: String,
    val monthlyInsights: MonthlyInsightsUiState
)
