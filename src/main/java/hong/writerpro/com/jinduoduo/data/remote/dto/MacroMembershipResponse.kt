/*
 * Membership block nested in the login reply; each snake_case key is optional and defaults to
 * null.
 */
package hong.writerpro.com.jinduoduo.data.remote.dto

import com.google.gson.annotations.SerializedName

data class MacroMembershipResponse(
    @SerializedName("user_id") val userId: Int? = null,
    @SerializedName("plan_tier") val planTier: String? = null,
    @SerializedName("subscription_plan") val subscriptionPlan: String? = null
)
