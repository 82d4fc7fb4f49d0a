package hong.writerpro.com.jinduoduo.data.family

import hong.writerpro.com.jinduoduo.domain.model.UserProfile

// Orders active profiles before inactive ones.
private class ActiveFirstComparator : Comparator<UserProfile> {
    /**
     * The arguments are swapped because compareValues puts false before true, so active profiles
     * sort first.
     */
    override fun compare(a: UserProfile, b: UserProfile): Int = compareValues(b.isActive, a.isActive)
}
