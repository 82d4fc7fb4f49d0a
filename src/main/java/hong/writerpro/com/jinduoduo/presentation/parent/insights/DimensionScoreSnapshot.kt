package hong.writerpro.com.jinduoduo.presentation.parent.insights

/**
 * File-private, so only code in this file can build or read a dimension's score snapshot.
 */
private data class DimensionScoreSnapshot(
    val dimension: ReportDimensionUi,
    val score: Double
)
