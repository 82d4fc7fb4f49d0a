/*
 * Pairs an order's status string with its plan and payment method.
 */
package hong.writerpro.com.jinduoduo.data.payment

import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan
import java.util.Locale

data class MembershipPaymentStatus(
    val orderId: String,
    val status: String,
    val plan: SubscriptionPlan,
    val method: MembershipPaymentMethod
) {
    /**
     * Case-insensitive, so "trade_finished" counts as paid; any status outside these four is
     * unpaid.
     */
    val isPaid: Boolean
        get() = status.uppercase(Locale.ROOT) in setOf("PAID", "SUCCESS", "TRADE_SUCCESS", "TRADE_FINISHED")
}
