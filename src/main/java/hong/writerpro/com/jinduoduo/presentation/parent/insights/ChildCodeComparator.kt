/*
 * Orders user profiles by child code text; a null code is compared as an empty string, so it sorts
 * ahead of any non-empty code.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.insights

import hong.writerpro.com.jinduoduo.domain.model.UserProfile

internal class ChildCodeComparator : Comparator<UserProfile> {
    override fun compare(a: UserProfile, b: UserProfile): Int {
        return compareValues(a.childCode ?: "", b.childCode ?: "")
    }
}
