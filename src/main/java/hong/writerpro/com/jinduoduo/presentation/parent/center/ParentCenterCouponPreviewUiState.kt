/*
 * Preformatted coupon preview amounts, where scopeText is optional and defaults to null when the
 * caller leaves it out.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.center

data class ParentCenterCouponPreviewUiState(
    val code: String,
    val originalAmountText: String,
    val discountAmountText: String,
    val finalAmountText: String,
    val scopeText: String? = null
)
