/*
 * Wraps another comparator. When that comparator returns zero, profiles are ordered by child code,
 * and a missing code compares as the empty string, so it sorts first.
 */
package hong.writerpro.com.jinduoduo.data.family

import hong.writerpro.com.jinduoduo.domain.model.UserProfile

private class ChildCodeTieBreaker(
    private val previous: Comparator<UserProfile>
) : Comparator<UserProfile> {
    override fun compare(a: UserProfile, b: UserProfile): Int {
        val result = previous.compare(a, b)
        return if (result != 0) result else compareValues(a.childCode ?: "", b.childCode ?: "")
    }
}
