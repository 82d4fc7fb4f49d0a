/*
 * Pairs a titled, toned trend's values with its own benchmark values list.
 */
package hong.writerpro.com.jinduoduo.presentation.child.report

data class ChildGrowthTrendSeriesUiState(
    val title: String,
    val tone: String,
    val values: List<Float>,
    val benchmarkValues: List<Float>
)
