/*
 * Pairs one growth report dimension with its numeric score.
 */
package hong.writerpro.com.jinduoduo.presentation.child.report

internal data class DimensionScoreSnapshot(
    val dimension: GrowthReportDimensionUi,
    val score: Double
)
