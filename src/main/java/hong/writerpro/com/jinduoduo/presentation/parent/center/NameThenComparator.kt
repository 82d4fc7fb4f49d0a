package hong.writerpro.com.jinduoduo.presentation.parent.center

import hong.writerpro.com.jinduoduo.domain.model.UserProfile

import java.util.Comparator

import kotlin.comparisons.compareValues

class NameThenComparator(
    private val previous: Comparator<UserProfile>
) : Comparator<UserProfile> {
    override fun compare(a: UserProfile, b: UserProfile): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        // Name only breaks ties; whenever previous returns non-zero, that result is returned
        // unchanged.
        return compareValues(a.name, b.name)
    }
}
