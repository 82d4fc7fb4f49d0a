/*
 * Ready-to-show text for one monthly metric; tone is an unvalidated plain String.
 */
package hong.writerpro.com.jinduoduo.presentation.child.report

data class ChildGrowthMonthlyMetricUiState(
    val title: String,
    val scoreText: String,
    val benchmarkText: String,
    val tone: String
)
