/*
 * Links each payment channel to the order type it sends, its response code and a display title.
 */
package hong.writerpro.com.jinduoduo.data.payment

enum class MembershipPaymentMethod(
    val orderType: String,
    val responseCode: String,
    val title: String
) {
    ALIPAY(orderType = "ALIH5", responseCode = "ALIPAY", title = "支付宝"),
    WECHAT(orderType = "WXH5", responseCode = "WECHAT", title = "微信")
}
