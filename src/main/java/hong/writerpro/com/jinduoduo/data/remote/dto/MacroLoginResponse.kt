/*
 * Login reply mapped from snake_case JSON keys through SerializedName. Two getters each merge
 * fields that can carry the same information.
 */
package hong.writerpro.com.jinduoduo.data.remote.dto

import com.google.gson.annotations.SerializedName

data class MacroLoginResponse(
    val success: Boolean = false,
    val token: String? = null,
    @SerializedName("access_key") val accessKey: String? = null,
    val email: String? = null,
    @SerializedName("user_id") val userId: Int? = null,
    @SerializedName("family_code") val familyCode: String? = null,
    @SerializedName("plan_tier") val planTier: String? = null,
    @SerializedName("subscription_plan") val subscriptionPlan: String? = null,
    val membership: MacroMembershipResponse? = null,
    val message: String? = null,
    val detail: String? = null,
    val error: String? = null
) {
    /**
     * Returns token when it is present, otherwise access_key; the result is null only when both
     * are missing.
     */
    val authToken: String? get() = token ?: accessKey

    /**
     * Uses the same order as the basic reply: detail, then error, then message.
     */
    val bestMessage: String? get() = detail ?: error ?: message
}
