/*
 * Holds one month's report: its period text, per-dimension scores and an overall score.
 */
package hong.writerpro.com.jinduoduo.presentation.child.report

import java.time.YearMonth

internal data class MonthlyReportSnapshot(
    val month: YearMonth,
    val periodText: String,
    val metrics: List<DimensionScoreSnapshot>,
    val overallScore: Double
)
