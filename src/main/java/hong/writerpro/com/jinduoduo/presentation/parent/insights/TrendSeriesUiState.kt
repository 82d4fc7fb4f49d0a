/*
 * One titled, toned trend line with float values and benchmark floats.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

data class TrendSeriesUiState(
    val title: String,
    val tone: String,
    val values: List<Float>,
    val benchmarkValues: List<Float>
)
