/*
 * Wraps a payment-status reply: an optional payload plus nullable message fields.
 */
package hong.writerpro.com.jinduoduo.data.payment

internal data class MembershipPaymentStatusEnvelope(
    val success: Boolean? = null,
    val message: String? = null,
    val detail: String? = null,
    val error: String? = null,
    val data: MembershipPaymentStatusPayload? = null
) {
    /**
     * Takes detail first, then error, then message; null when all three are null.
     */
    val bestMessage: String?
        get() = detail ?: error ?: message
}
