/*
 * Holds an account's login state. Only email and access token are required; the other fields have
 * defaults.
 */
package hong.writerpro.com.jinduoduo.data.auth

import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan

data class AuthSession(
    val email: String,
    val accessToken: String,
    val userId: Int? = null,
    val subscriptionPlan: SubscriptionPlan = SubscriptionPlan.FREE,
    val familyCode: String = "",
)
