/*
 * Orders dimension score snapshots by ascending score; compareValues puts a null score before
 * others.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

internal class ActionableSuggestionScoreComparator : Comparator<DimensionScoreSnapshot> {
    override fun compare(a: DimensionScoreSnapshot, b: DimensionScoreSnapshot): Int {
        return compareValues(a.score, b.score)
    }
}
