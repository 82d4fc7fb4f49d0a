/*
 * Ranks dimension score snapshots from lowest to highest score, and compareValues sorts null
 * scores first.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

internal class MonthlyReportScoreComparator : Comparator<DimensionScoreSnapshot> {
    override fun compare(a: DimensionScoreSnapshot, b: DimensionScoreSnapshot): Int {
        return compareValues(a.score, b.score)
    }
}
