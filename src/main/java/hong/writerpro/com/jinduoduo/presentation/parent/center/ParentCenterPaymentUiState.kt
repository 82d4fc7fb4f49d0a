/*
 * Immutable state of a payment flow: busy flags for creating a payment, checking a coupon and
 * checking payment status, with a nullable coupon preview or error, launch URL and pending order
 * details.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.center

/**
 * With all defaults it describes an idle state, with no work running and nothing pending.
 */
data class ParentCenterPaymentUiState(
    val isCreatingPayment: Boolean = false,
    val isCheckingCoupon: Boolean = false,
    val couponPreview: ParentCenterCouponPreviewUiState? = null,
    val couponErrorMessage: String? = null,
    val isCheckingPaymentStatus: Boolean = false,
    val paymentLaunchUrl: String? = null,
    val pendingOrderId: String? = null,
    val pendingPlanTitle: String? = null,
    val pendingMethodTitle: String? = null,
    val pendingStatusText: String? = null
)
