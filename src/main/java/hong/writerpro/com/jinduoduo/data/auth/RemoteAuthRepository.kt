/*
 * Implements AuthRepository by calling a remote ParentAuthApi, one request per operation. Each
 * method first normalizes its input: emails are trimmed and lowercased, tokens trimmed, and family
 * codes trimmed, uppercased and turned to null when blank. It then checks the response's success
 * flag and throws IllegalStateException on failure, with the message passed through
 * localizedMacroMessage. Login, register and refresh responses become an AuthSession through
 * toAuthSession, which prefers server values over the caller's. No state is kept between calls.
 */
package hong.writerpro.com.jinduoduo.data.auth

import hong.writerpro.com.jinduoduo.data.remote.ParentAuthApi
import hong.writerpro.com.jinduoduo.data.remote.dto.AccountSessionRequest
import hong.writerpro.com.jinduoduo.data.remote.dto.DeleteAccountRequest
import hong.writerpro.com.jinduoduo.data.remote.dto.MacroLoginResponse
import hong.writerpro.com.jinduoduo.data.remote.dto.ParentRegisterRequest
import hong.writerpro.com.jinduoduo.data.remote.dto.PasswordLoginRequest
import hong.writerpro.com.jinduoduo.data.remote.dto.RegisterCodeRequest
import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan
import javax.inject.Inject

/**
 * Holds only the injected api, so every call goes to the network and nothing is cached here.
 */
class RemoteAuthRepository @Inject constructor(
    private val api: ParentAuthApi
) : AuthRepository {
    override suspend fun signIn(
        email: String,
        password: String,
        familyCode: String?
    ): AuthSession {
        val normalizedEmail = email.trim().lowercase()
        val normalizedPassword = password.trim()
        // For a family code of " ab12 ", the request gets "AB12"; a blank or all-space code
        // becomes null and is not sent as a value.
        val request = PasswordLoginRequest(
            email = normalizedEmail,
            password = normalizedPassword,
            familyCode = familyCode?.trim()?.uppercase()?.ifBlank { null }
        )
        val response = api.loginWithPassword(request)
        val token = response.authToken
        // A response marked successful but carrying a null or blank token still throws. Past this
        // check, token is known to be non-null and serves as the fallback token.
        if (!response.success || token.isNullOrBlank()) {
            throw IllegalStateException(
                localizedMacroMessage(response.bestMessage, fallback = "登录失败，请稍后重试")
            )
        }
        // The raw email is passed here, and toAuthSession trims and lowercases it again if the
        // server sends no usable email.
        return response.toAuthSession(
            fallbackEmail = email,
            fallbackToken = token
        )
    }

    override suspend fun register(
        email: String,
        password: String,
        verificationCode: String,
        familyCode: String?
    ): AuthSession {
        val normalizedEmail = email.trim().lowercase()
        val normalizedPassword = password.trim()
        val normalizedCode = verificationCode.trim()
        val request = ParentRegisterRequest(
            email = normalizedEmail,
            password = normalizedPassword,
            verificationCode = normalizedCode,
            familyCode = familyCode?.trim()?.uppercase()?.ifBlank { null }
        )
        val response = api.registerWithEmail(request)
        val token = response.authToken
        if (!response.success || token.isNullOrBlank()) {
            throw IllegalStateException(
                localizedMacroMessage(response.bestMessage, fallback = "注册失败，请稍后重试")
            )
        }
        return response.toAuthSession(
            fallbackEmail = email,
            fallbackToken = token
        )
    }

    override suspend fun refreshSession(
        accessToken: String,
        email: String,
        familyCode: String?
    ): AuthSession {
        val token = accessToken.trim()
        val response = api.refreshAccountSession(
            AccountSessionRequest(
                token = token,
                familyCode = familyCode?.trim()?.uppercase()?.ifBlank { null }
            )
        )
        // Unlike sign-in and register, refresh checks only the success flag. A missing token in
        // the response is allowed, and the session then keeps the trimmed token that was sent.
        if (!response.success) {
            throw IllegalStateException(
                localizedMacroMessage(response.bestMessage, fallback = "登录状态同步失败，请稍后重试")
            )
        }
        return response.toAuthSession(
            fallbackEmail = email,
            fallbackToken = token
        )
    }

    override suspend fun requestRegisterCode(email: String): String {
        val normalizedEmail = email.trim().lowercase()
        val response = api.requestRegisterCode(RegisterCodeRequest(email = normalizedEmail))
        // Only an explicit true passes; false, or null if the field allows it, throws.
        if (response.success != true) {
            throw IllegalStateException(
                localizedMacroMessage(response.bestMessage, fallback = "验证码发送失败，请稍后重试")
            )
        }
        // The elvis operator replaces only a null message, so a blank server message is returned
        // as it is. deleteAccount also replaces blank messages.
        return response.bestMessage ?: "验证码已发送，请查收邮箱。"
    }

    override suspend fun deleteAccount(accessToken: String): String {
        val response = api.deleteAccount(
            DeleteAccountRequest(accessToken = accessToken.trim())
        )
        if (response.success != true) {
            throw IllegalStateException(
                localizedMacroMessage(response.bestMessage, fallback = "删除账号失败，请稍后重试。")
            )
        }
        return response.bestMessage?.takeIf { it.isNotBlank() } ?: "账号已删除。"
    }

    private fun localizedMacroMessage(
        message: String?,
        fallback: String
    ): String {
        val rawMessage = message?.trim().orEmpty()
        // A null, empty or whitespace-only server message gives the caller's fallback text.
        if (rawMessage.isBlank()) return fallback
        val normalized = rawMessage.lowercase()
        // Matching is by substring on the lowercased message, and the first match wins. For
        // example, "Error: Invalid Token" contains "invalid token" and maps to the re-login text.
        // Unknown messages are returned trimmed but in their original case.
        return when {
            normalized.contains("invalid email format") -> "邮箱格式不正确"
            normalized.contains("password must be at least 6 characters") -> "密码至少需要 6 位"
            normalized.contains("invalid verification code") -> "验证码格式不正确，请输入 6 位数字"
            normalized.contains("verification code not found") -> "验证码不存在，请重新发送"
            normalized.contains("verification code expired") -> "验证码已过期，请重新发送"
            normalized.contains("verification code retry limit reached") -> "验证码尝试次数过多，请重新发送"
            normalized.contains("email already registered") -> "该邮箱已注册，请直接登录"
            normalized.contains("invalid email or password") -> "邮箱或密码错误"
            normalized.contains("invalid token") -> "登录状态已失效，请重新登录"
            normalized.contains("token is required") -> "登录状态缺失，请重新登录"
            normalized.contains("too many requests") -> "请求过于频繁，请稍后再试"
            normalized.contains("email service is not configured") -> "邮件服务暂不可用"
            else -> rawMessage
        }
    }

    private fun MacroLoginResponse.toAuthSession(
        fallbackEmail: String,
        fallbackToken: String
    ): AuthSession {
        // The response email is used when non-blank after trimming; otherwise the fallback email
        // is used, trimmed and lowercased.
        return AuthSession(
            email = email
                ?.trim()
                ?.lowercase()
                ?.takeIf(String::isNotBlank)
                ?: fallbackEmail.trim().lowercase(),
            accessToken = authToken
                ?.trim()
                ?.takeIf(String::isNotBlank)
                ?: fallbackToken.trim(),
            userId = userId,
            subscriptionPlan = SubscriptionPlan.fromBackend(
                backendPlan = membership?.subscriptionPlan ?: subscriptionPlan,
                planTier = membership?.planTier ?: planTier
            ),
            familyCode = familyCode
                ?.trim()
                ?.uppercase()
                .orEmpty()
        )
    }
}
