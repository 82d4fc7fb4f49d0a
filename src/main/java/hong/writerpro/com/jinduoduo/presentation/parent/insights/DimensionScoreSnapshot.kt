package hong.writerpro.com.jinduoduo.presentation.parent.insights

/**
 * Module-internal: the view model and the score comparators build and read a dimension's score snapshot.
 */
internal data class DimensionScoreSnapshot(
    val dimension: ReportDimensionUi,
    val score: Double
)
