/*
 * Payment-status payload read by Gson from JSON keys of the same names; every field is a nullable
 * string and stays null when its key is absent.
 */
package hong.writerpro.com.jinduoduo.data.payment

import com.google.gson.annotations.SerializedName

internal data class MembershipPaymentStatusPayload(
    @SerializedName("orderId")
    val orderId: String? = null,
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("membershipPlan")
    val membershipPlan: String? = null,
    @SerializedName("paymentMethod")
    val paymentMethod: String? = null,
    @SerializedName("orderType")
    val orderType: String? = null
)
