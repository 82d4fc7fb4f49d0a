/*
 * Wraps a payment-creation response with status, message fields and the optional order payload.
 */
package hong.writerpro.com.jinduoduo.data.payment

internal data class MembershipPaymentCreateEnvelope(
    val success: Boolean? = null,
    val message: String? = null,
    val detail: String? = null,
    val error: String? = null,
    val data: MembershipPaymentCreatePayload? = null
) {
    /**
     * Prefers detail, then error, then message; null only when all three are absent.
     */
    val bestMessage: String?
        get() = detail ?: error ?: message
}
