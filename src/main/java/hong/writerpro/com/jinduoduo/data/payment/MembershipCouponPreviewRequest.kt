/*
 * Non-null token, plan and coupon code, serialized by Gson as token, membershipPlan and
 * couponCode.
 */
package hong.writerpro.com.jinduoduo.data.payment

import com.google.gson.annotations.SerializedName

internal data class MembershipCouponPreviewRequest(
    val token: String,
    @SerializedName("membershipPlan") val membershipPlan: String,
    @SerializedName("couponCode") val couponCode: String
)
