/*
 * Holds the order data returned when a membership payment is created. Each field is nullable and
 * defaults to null, so a key absent from the JSON leaves that field null. Each serialized name
 * equals its property name.
 */
package hong.writerpro.com.jinduoduo.data.payment

import com.google.gson.annotations.SerializedName

internal data class MembershipPaymentCreatePayload(
    @SerializedName("orderId")
    val orderId: String? = null,
    @SerializedName("paymentUrl")
    val paymentUrl: String? = null,
    @SerializedName("qrCode")
    val qrCode: String? = null,
    @SerializedName("qrCodeUrl")
    val qrCodeUrl: String? = null,
    @SerializedName("amount")
    val amount: Double? = null,
    @SerializedName("freeOrder")
    val freeOrder: Boolean? = null,
    @SerializedName("membershipPlan")
    val membershipPlan: String? = null,
    @SerializedName("paymentMethod")
    val paymentMethod: String? = null,
    @SerializedName("orderType")
    val orderType: String? = null
)
