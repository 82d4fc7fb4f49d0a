/*
 * Adds a tie-breaker after another profile comparator: the wrapped comparator decides first, and
 * names are compared ascending only when it reports equality.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

import hong.writerpro.com.jinduoduo.domain.model.UserProfile

internal class NameThenByComparator(
    private val previous: Comparator<UserProfile>,
) : Comparator<UserProfile> {
    override fun compare(a: UserProfile, b: UserProfile): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // For example, wrapping ChildCodeComparator, two profiles with equal codes fall
            // through to name order.
            compareValues(a.name, b.name)
        }
    }
}
