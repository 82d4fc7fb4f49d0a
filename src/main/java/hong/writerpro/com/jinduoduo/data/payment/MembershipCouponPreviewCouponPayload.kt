/*
 * Gson-mapped coupon details of a preview payload; every field defaults to null, so absent JSON
 * keys stay null.
 */
package hong.writerpro.com.jinduoduo.data.payment

import com.google.gson.annotations.SerializedName

internal data class MembershipCouponPreviewCouponPayload(
    val type: String? = null,
    val value: Double? = null,
    @SerializedName("minOrderAmount") val minOrderAmount: Double? = null,
    @SerializedName("planScopeLabel") val planScopeLabel: String? = null
)
