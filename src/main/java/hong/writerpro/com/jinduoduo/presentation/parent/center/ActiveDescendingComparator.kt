/*
 * Swapping a and b reverses the natural order of isActive, so profiles with isActive true sort
 * first.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.center

import hong.writerpro.com.jinduoduo.domain.model.UserProfile

import java.util.Comparator

import kotlin.comparisons.compareValues

class ActiveDescendingComparator : Comparator<UserProfile> {
    override fun compare(a: UserProfile, b: UserProfile): Int = compareValues(b.isActive, a.isActive)
}
