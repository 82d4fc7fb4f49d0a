/*
 * Talks to a remote membership-payment service over HTTP for three operations: creating a payment
 * order, querying an order's status, and previewing a coupon discount. Each public suspend method
 * switches to the IO dispatcher, reads the parent token from the current session snapshot, builds
 * a URL under the configured base, makes a blocking OkHttp call, and parses the JSON body with
 * Gson into an envelope type. A non-2xx status or an envelope whose success is not true becomes an
 * IllegalStateException carrying a user-facing message. Plan prices come from a fixed local table,
 * and the coupon preview computes its discount locally from the returned coupon rule.
 */
package hong.writerpro.com.jinduoduo.data.payment

import com.google.gson.Gson
import hong.writerpro.com.jinduoduo.core.SessionStore
import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class KidbankMembershipPaymentRepository @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val gson: Gson,
    private val sessionStore: SessionStore
) {
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Read once per instance from a system property, with a default. toHttpUrl throws
     * IllegalArgumentException on a malformed value, so a bad property makes construction fail.
     */
    private val paymentBaseUrl = (System.getProperty("jinduoduo.paymentBaseUrl") ?: "https://payments.example/jc-auth/").toHttpUrl()

    suspend fun createMembershipPayment(
        plan: SubscriptionPlan,
        method: MembershipPaymentMethod,
        couponCode: String? = null
    ): MembershipPaymentOrder = withContext(Dispatchers.IO) {
        // FREE is rejected with IllegalArgumentException before any token lookup or network call.
        require(plan != SubscriptionPlan.FREE) { "请选择月付或包年方案" }
        val token = parentAccessToken()
        val payload = MembershipPaymentCreateRequest(
            token = token,
            amount = amountFor(plan).toDouble(),
            description = descriptionFor(plan),
            membershipPlan = plan.name,
            orderType = method.orderType,
            couponCode = couponCode?.trim()?.takeIf { it.isNotEmpty() }
        )
        val request = Request.Builder()
            .url(
                paymentBaseUrl.newBuilder()
                    .addPathSegment("api")
                    .addPathSegment("subscription")
                    .addPathSegment("china")
                    .addPathSegment("create-payment")
                    .build()
            )
            .header("Content-Type", "application/json")
            .post(gson.toJson(payload).toRequestBody(jsonMediaType))
            .build()

        // execute() blocks, which is why the work runs on Dispatchers.IO; use closes the response.
        // The body is parsed before the status check so that a server error message in the body
        // can be shown, and a blank body throws even on an error status.
        okHttpClient.newCall(request).execute().use { response ->
            val envelope = parseResponseBody(response, MembershipPaymentCreateEnvelope::class.java)
            if (!response.isSuccessful || envelope.success != true) {
                error(localizedErrorMessage(envelope.bestMessage, method))
            }
            val data = envelope.data ?: error("支付通道返回为空，请稍后重试。")
            // Only null falls through to the next field. An empty paymentUrl is kept here and is
            // then treated as missing by the checks below.
            val paymentUrl = data.paymentUrl
                ?: data.qrCode
                ?: data.qrCodeUrl
            val orderId = data.orderId?.trim().orEmpty().ifBlank { error("支付订单号缺失，请稍后重试。") }
            // An order counts as free if the server flags it, or if amount is missing or at most 0
            // and no link came back. Example: amount 0.0 with a null link is free and passes.
            // Amount 19.9 with a blank link is not free and throws below.
            val freeOrder = data.freeOrder == true || ((data.amount ?: 0.0) <= 0.0 && paymentUrl.isNullOrBlank())
            if (!freeOrder && paymentUrl.isNullOrBlank()) {
                error("未获取到支付链接，请稍后重试。")
            }
            // Plan and method reported by the server take precedence, and the requested ones are
            // used only when those fields are absent.
            MembershipPaymentOrder(
                orderId = orderId,
                paymentUrl = paymentUrl.orEmpty(),
                plan = SubscriptionPlan.fromName(data.membershipPlan ?: plan.name),
                method = resolveMethod(data.paymentMethod ?: data.orderType, method),
                freeOrder = freeOrder
            )
        }
    }

    suspend fun queryMembershipPayment(
        orderId: String,
        expectedPlan: SubscriptionPlan,
        expectedMethod: MembershipPaymentMethod
    ): MembershipPaymentStatus = withContext(Dispatchers.IO) {
        // This GET sends the token as a query parameter rather than in a JSON body.
        val token = parentAccessToken()
        val baseUrl = paymentBaseUrl.newBuilder()
            .addPathSegment("api")
            .addPathSegment("subscription")
            .addPathSegment("china")
            .addPathSegment("query")
            .addPathSegment(orderId)
            .addQueryParameter("token", token)
            .build()
        val request = Request.Builder()
            .url(baseUrl)
            .get()
            .build()

        okHttpClient.newCall(request).execute().use { response ->
            val envelope = parseResponseBody(response, MembershipPaymentStatusEnvelope::class.java)
            if (!response.isSuccessful || envelope.success != true) {
                error(localizedErrorMessage(envelope.bestMessage, expectedMethod))
            }
            val data = envelope.data ?: error("支付状态返回为空，请稍后重试。")
            // Missing fields fall back to the requested order id and to status "pending".
            MembershipPaymentStatus(
                orderId = data.orderId?.trim().orEmpty().ifBlank { orderId },
                status = data.status?.trim().orEmpty().ifBlank { "pending" },
                plan = SubscriptionPlan.fromName(data.membershipPlan ?: expectedPlan.name),
                method = resolveMethod(data.paymentMethod ?: data.orderType, expectedMethod)
            )
        }
    }

    suspend fun previewMembershipCoupon(
        plan: SubscriptionPlan,
        couponCode: String
    ): MembershipCouponPreview = withContext(Dispatchers.IO) {
        require(plan != SubscriptionPlan.FREE) { "请选择月付或包年方案" }
        // Trimmed and uppercased with Locale.ROOT so the result does not depend on the device
        // locale. A code that is blank after trimming is rejected.
        val normalizedCode = couponCode.trim().uppercase(Locale.ROOT)
        require(normalizedCode.isNotBlank()) { "请输入优惠码" }
        // parentAccessToken is called while the body is built, so a logged-out session throws
        // before any request is sent.
        val request = Request.Builder()
            .url(
                paymentBaseUrl.newBuilder()
                    .addPathSegment("api")
                    .addPathSegment("subscription")
                    .addPathSegment("china")
                    .addPathSegment("coupon-preview")
                    .build()
            )
            .header("Content-Type", "application/json")
            .post(
                gson.toJson(
                    MembershipCouponPreviewRequest(
                        token = parentAccessToken(),
                        membershipPlan = plan.name,
                        couponCode = normalizedCode
                    )
                ).toRequestBody(jsonMediaType)
            )
            .build()

        okHttpClient.newCall(request).execute().use { response ->
            val envelope = parseResponseBody(response, MembershipCouponPreviewEnvelope::class.java)
            if (!response.isSuccessful || envelope.success != true) {
                // Coupon errors pass the server message through as is, without
                // localizedErrorMessage.
                error(envelope.bestMessage ?: "优惠码校验失败，请稍后重试。")
            }
            val data = envelope.data ?: error("优惠码校验结果为空，请稍后重试。")
            val coupon = data.coupon ?: error("优惠码规则缺失，请稍后重试。")
            // The base price comes from the local table, not from the server.
            val originalAmount = amountFor(plan).toDouble()
            val minOrderAmount = coupon.minOrderAmount ?: 0.0
            // Example: a minOrderAmount of 30 against the monthly 19.9 fails with a message
            // showing "30".
            if (minOrderAmount > originalAmount) {
                error("订单金额未达到使用门槛，满 ${formatCouponAmount(minOrderAmount)} 元可用")
            }
            val estimatedDiscount = calculateLocalCouponDiscount(
                type = coupon.type,
                value = coupon.value,
                amount = originalAmount
            )
            if (estimatedDiscount <= 0.0) {
                error("优惠码未产生有效抵扣")
            }
            // Example: yearly 169.0 with a 15 percent coupon gives a discount of 25.35 and a final
            // amount of 143.65. A fixed 20 on monthly 19.9 is capped at 19.9, for a final amount
            // of 0.0.
            MembershipCouponPreview(
                code = data.code?.trim().orEmpty().ifBlank { normalizedCode },
                originalAmount = originalAmount,
                discountAmount = estimatedDiscount,
                finalAmount = normalizeCurrency(originalAmount - estimatedDiscount),
                planScopeLabel = coupon.planScopeLabel
            )
        }
    }

    private suspend fun parentAccessToken(): String {
        // first() takes the current snapshot and stops collecting. Not being authenticated and
        // having a blank token each throw IllegalStateException with different messages.
        val snapshot = sessionStore.session.first()
        check(snapshot.parentAuthenticated) { "请先登录家长账号后再开通会员。" }
        return snapshot.parentAccessToken?.trim().orEmpty()
            .ifBlank { error("当前登录状态无效，请重新登录后再支付。") }
    }

    /**
     * The when must cover FREE to be exhaustive, but both public callers here reject FREE first.
     */
    private fun amountFor(plan: SubscriptionPlan): Double {
        return when (plan) {
            SubscriptionPlan.MONTHLY -> 19.9
            SubscriptionPlan.YEARLY -> 169.0
            SubscriptionPlan.FREE -> 0.0
        }
    }

    private fun descriptionFor(plan: SubscriptionPlan): String {
        return when (plan) {
            SubscriptionPlan.MONTHLY -> "WriterPro 家庭会员月付"
            SubscriptionPlan.YEARLY -> "WriterPro 家庭会员包年"
            SubscriptionPlan.FREE -> "WriterPro 家庭会员"
        }
    }

    private fun <T> parseResponseBody(response: Response, clazz: Class<T>): T {
        // Reading the body as a string consumes it, so it can be parsed only once. Malformed JSON
        // makes Gson throw.
        val rawBody = response.body?.string().orEmpty()
        if (rawBody.isBlank()) {
            error("支付服务暂时没有返回内容，请稍后重试。")
        }
        return gson.fromJson(rawBody, clazz)
    }

    /**
     * Lowercases the message and maps known server phrases to Chinese messages. The first matching
     * branch wins, so a message containing both "invalid token" and "timeout" gets the
     * login-expired text. The WeChat-specific branch applies only when method is WECHAT, and
     * unmatched text is returned trimmed but otherwise unchanged.
     */
    private fun localizedErrorMessage(
        message: String?,
        method: MembershipPaymentMethod
    ): String {
        val raw = message?.trim().orEmpty()
        if (raw.isBlank()) return "支付服务暂时不可用，请稍后重试。"

        val lower = raw.lowercase(Locale.ROOT)
        return when {
            lower.contains("invalid token") -> "当前登录已失效，请重新登录后再支付。"
            lower.contains("token is required") -> "请先登录家长账号后再开通会员。"
            lower.contains("membershipplan must be monthly or yearly") -> "请选择月付或包年方案。"
            lower.contains("unsupported payment method") -> "当前支付方式暂不可用，请稍后重试。"
            lower.contains("openid") -> "当前微信支付通道仍需 openid，暂时不可用，请先使用支付宝。"
            lower.contains("login_required") -> "支付服务当前要求登录账号，请稍后重试。"
            lower.contains("未提供认证信息") -> "当前支付身份无效，请返回后重新打开会员页。"
            lower.contains("network") || lower.contains("timeout") -> "网络异常，请稍后重试。"
            lower.contains("order_type-wxh5") || lower.contains("order_type-alih5") -> "当前富友商户未开通 H5 支付通道。"
            method == MembershipPaymentMethod.WECHAT && lower.contains("尚不支持") -> "当前微信支付通道暂未开通，请先使用支付宝。"
            else -> raw
        }
    }

    /**
     * Both inputs are rounded to cents first, and a missing or non-positive value yields 0. Only
     * "percentage", in any case, is read as a percent; any other type, null included, is read as a
     * fixed amount. The result never exceeds the amount.
     */
    private fun calculateLocalCouponDiscount(
        type: String?,
        value: Double?,
        amount: Double
    ): Double {
        val safeAmount = normalizeCurrency(amount)
        val safeValue = normalizeCurrency(value ?: 0.0)
        if (safeAmount <= 0.0 || safeValue <= 0.0) {
            return 0.0
        }
        val rawDiscount = if (type.equals("percentage", ignoreCase = true)) {
            normalizeCurrency(safeAmount * (safeValue / 100.0))
        } else {
            safeValue
        }
        return normalizeCurrency(rawDiscount).coerceAtMost(safeAmount)
    }

    private fun normalizeCurrency(value: Double): Double {
        // Math.rint rounds halves to even, so 0.125 becomes 12.5 cents, then 12, giving 0.12.
        return Math.rint(value * 100.0) / 100.0
    }

    private fun formatCouponAmount(value: Double): String {
        val normalized = normalizeCurrency(value)
        // Whole amounts print without decimals, so 30.0 becomes "30", while 25.5 becomes "25.50".
        // String.format uses the default locale, so the decimal separator can vary.
        return if (normalized % 1.0 == 0.0) {
            normalized.toInt().toString()
        } else {
            String.format("%.2f", normalized)
        }
    }

    private fun resolveMethod(
        raw: String?,
        fallback: MembershipPaymentMethod
    ): MembershipPaymentMethod {
        val normalized = raw?.trim().orEmpty()
        // Compares the raw value with each entry's orderType, responseCode and name, ignoring
        // case. The first entry in declaration order that matches wins, and no match returns
        // fallback.
        return MembershipPaymentMethod.entries.firstOrNull { method ->
            method.orderType.equals(normalized, ignoreCase = true) ||
                method.responseCode.equals(normalized, ignoreCase = true) ||
                method.name.equals(normalized, ignoreCase = true)
        } ?: fallback
    }
}
