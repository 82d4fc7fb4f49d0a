/*
 * Describes a created membership order: its id, payment URL, plan and payment method, with
 * freeOrder defaulting to false.
 */
package hong.writerpro.com.jinduoduo.data.payment

import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan

data class MembershipPaymentOrder(
    val orderId: String,
    val paymentUrl: String,
    val plan: SubscriptionPlan,
    val method: MembershipPaymentMethod,
    val freeOrder: Boolean = false
)
