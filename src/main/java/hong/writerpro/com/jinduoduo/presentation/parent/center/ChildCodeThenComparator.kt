package hong.writerpro.com.jinduoduo.presentation.parent.center

import hong.writerpro.com.jinduoduo.domain.model.UserProfile

import java.util.Comparator

import kotlin.comparisons.compareValues

class ChildCodeThenComparator(
    private val previous: Comparator<UserProfile>
) : Comparator<UserProfile> {
    override fun compare(a: UserProfile, b: UserProfile): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        // Breaks ties left by previous; a null childCode compares as empty, so it sorts before
        // any code.
        return compareValues(a.childCode.orEmpty(), b.childCode.orEmpty())
    }
}
