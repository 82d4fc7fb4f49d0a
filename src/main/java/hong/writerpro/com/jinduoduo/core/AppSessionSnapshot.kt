/*
 * Holds an immutable view of the session: parent sign-in with email and token, family code, active
 * role, child sign-in and plan. The defaults describe a signed-out parent on the free plan.
 */
package hong.writerpro.com.jinduoduo.core

import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan
import hong.writerpro.com.jinduoduo.domain.model.UserRole

data class AppSessionSnapshot(
    val parentAuthenticated: Boolean = false,
    val parentEmail: String? = null,
    val parentAccessToken: String? = null,
    val familyCode: String = "",
    val currentRole: UserRole = UserRole.PARENT,
    val childAuthenticated: Boolean = false,
    val childCode: String? = null,
    val subscriptionPlan: SubscriptionPlan = SubscriptionPlan.FREE,
)
