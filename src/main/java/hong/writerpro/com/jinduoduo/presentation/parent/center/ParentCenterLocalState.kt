package hong.writerpro.com.jinduoduo.presentation.parent.center

import hong.writerpro.com.jinduoduo.data.payment.MembershipCouponPreview
import hong.writerpro.com.jinduoduo.data.payment.MembershipPaymentMethod
import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan

/**
 * Internal, so the view model and its helpers in this module can use it. Every field has a default, so the no-argument
 * instance is idle: no flags set and no coupon or pending payment.
 */
internal data class ParentCenterLocalState(
    val message: String? = null,
    val isDeletingAccount: Boolean = false,
    val isCreatingPayment: Boolean = false,
    val isCheckingCoupon: Boolean = false,
    val couponPreview: MembershipCouponPreview? = null,
    val couponErrorMessage: String? = null,
    val isCheckingPaymentStatus: Boolean = false,
    val paymentLaunchUrl: String? = null,
    val pendingPaymentOrderId: String? = null,
    val pendingPaymentPlan: SubscriptionPlan? = null,
    val pendingPaymentMethod: MembershipPaymentMethod? = null,
    val pendingPaymentStatusText: String? = null
)
