// Stand-in for the billing (membership payment) service: not a payment provider. It creates orders
// with a payment URL on itself and always reports them unpaid ("pending"); it knows no coupon.
// Only test code may mark an order paid, by replacing it in [BillingStub.orders].
package hong.writerpro.com.jinduoduo.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Dispatches on the request path: create-payment stores a new Order under the ids JD000001,
 * JD000002 and so on, and the query path returns whatever orders holds under the last path
 * segment, so an order that test code replaced there is what the app reads next.
 */
object BillingStub {
    data class Order(
        val orderId: String,
        val amount: Double,
        val membershipPlan: String,
        val orderType: String,
        val status: String = "pending"
    )

    val orders = ConcurrentHashMap<String, Order>()
    private val nextOrder = AtomicInteger(1)
    private var baseUrl = ""

    fun start(): String = serve { exchange ->
        val path = exchange.requestURI.path
        when {
            path.startsWith("/pay/") -> Reply(
                200,
                "Payment stand-in: order ${path.removePrefix("/pay/")} stays unpaid; nothing can be paid here.".toByteArray(),
                "text/plain; charset=utf-8"
            )
            path.endsWith("/api/subscription/china/create-payment") -> create(exchange.bodyJson())
            path.contains("/api/subscription/china/query/") -> {
                val order = orders[path.substringAfterLast('/')]
                when {
                    exchange.query("token").isNullOrBlank() -> json(401, mapOf("success" to false, "detail" to "token is required"))
                    order == null -> json(404, mapOf("success" to false, "detail" to "order not found"))
                    else -> json(200, mapOf("success" to true, "data" to order))
                }
            }
            path.endsWith("/api/subscription/china/coupon-preview") -> json(400, mapOf("success" to false, "detail" to "优惠码无效"))
            else -> json(404, mapOf("success" to false, "detail" to "not found"))
        }
    }.also { baseUrl = it }

    private fun create(body: com.google.gson.JsonObject): Reply {
        val plan = body.text("membershipPlan").orEmpty()
        return when {
            body.text("token").isNullOrBlank() -> json(401, mapOf("success" to false, "detail" to "token is required"))
            plan != "MONTHLY" && plan != "YEARLY" -> json(400, mapOf("success" to false, "detail" to "membershipPlan must be MONTHLY or YEARLY"))
            !body.text("couponCode").isNullOrBlank() -> json(400, mapOf("success" to false, "detail" to "优惠码无效"))
            else -> {
                val order = Order(
                    orderId = "JD%06d".format(nextOrder.getAndIncrement()),
                    amount = body.get("amount")?.asDouble ?: 0.0,
                    membershipPlan = plan,
                    orderType = body.text("orderType").orEmpty()
                )
                orders[order.orderId] = order
                json(200, mapOf("success" to true, "data" to mapOf(
                    "orderId" to order.orderId,
                    "paymentUrl" to "$baseUrl/pay/${order.orderId}",
                    "amount" to order.amount,
                    "freeOrder" to false,
                    "membershipPlan" to plan,
                    "orderType" to order.orderType
                )))
            }
        }
    }
}
