/*
 * Comparator decorator that keeps the wrapped comparator's result and, on a tie, orders profiles
 * by name in natural String order.
 */
package hong.writerpro.com.jinduoduo.data.family

import hong.writerpro.com.jinduoduo.domain.model.UserProfile

private class NameTieBreaker(
    private val previous: Comparator<UserProfile>
) : Comparator<UserProfile> {
    override fun compare(a: UserProfile, b: UserProfile): Int {
        val result = previous.compare(a, b)
        return if (result != 0) result else compareValues(a.name, b.name)
    }
}
