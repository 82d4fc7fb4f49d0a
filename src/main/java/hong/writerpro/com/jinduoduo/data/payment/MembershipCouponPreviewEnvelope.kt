/*
 * Gson wrapper around a coupon preview reply, with nullable status and payload.
 */
package hong.writerpro.com.jinduoduo.data.payment

internal data class MembershipCouponPreviewEnvelope(
    val success: Boolean? = null,
    val message: String? = null,
    val detail: String? = null,
    val error: String? = null,
    val data: MembershipCouponPreviewPayload? = null
) {
    /**
     * Picks detail, then error, then message.
     */
    val bestMessage: String?
        get() = detail ?: error ?: message
}
