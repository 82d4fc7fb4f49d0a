package hong.writerpro.com.jinduoduo.presentation.parent.insights

import java.time.YearMonth

/**
 * One month of the current child's report: the five dimension scores, their mean, the generic
 * suggestions and the task sample they rest on.
 */
internal data class MonthlyReportSnapshot(
    val month: YearMonth,
    val periodText: String,
    val metrics: List<DimensionScoreSnapshot>,
    val overallScore: Double,
    val suggestions: List<String>,
    val taskCount: Int,
    val activeDays: Int,
    val completionRate: Double
)
