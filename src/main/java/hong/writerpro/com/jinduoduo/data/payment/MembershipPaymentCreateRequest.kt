/*
 * Carries the fields sent to create a membership payment order. The token, amount, description,
 * plan and order type are required, and couponCode may be omitted.
 */
package hong.writerpro.com.jinduoduo.data.payment

import com.google.gson.annotations.SerializedName

internal data class MembershipPaymentCreateRequest(
    val token: String,
    val amount: Double,
    val description: String,
    @SerializedName("membershipPlan")
    val membershipPlan: String,
    @SerializedName("orderType")
    val orderType: String,
    @SerializedName("couponCode")
    val couponCode: String? = null
)
