/*
 * Resolved coupon preview with required amounts and an optional plan scope label.
 */
package hong.writerpro.com.jinduoduo.data.payment

data class MembershipCouponPreview(
    val code: String,
    val originalAmount: Double,
    val discountAmount: Double,
    val finalAmount: Double,
    val planScopeLabel: String? = null
)
