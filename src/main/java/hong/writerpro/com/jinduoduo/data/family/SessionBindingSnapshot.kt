/*
 * Bundles session role, plan and binding state into one immutable value whose generated equality
 * compares every field.
 */
package hong.writerpro.com.jinduoduo.data.family

import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan
import hong.writerpro.com.jinduoduo.domain.model.UserRole

internal data class SessionBindingSnapshot(
    val currentRole: UserRole,
    val familyCode: String?,
    val childCode: String?,
    val subscriptionPlan: SubscriptionPlan,
    val parentAuthenticated: Boolean
)
