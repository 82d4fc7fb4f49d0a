// Stand-in for the sign-in service that ParentAuthApi calls: not that service. Accounts live in
// memory, request-code prints a 6-digit code to the console, and every account is on the free plan.
// Refusals answer 200 with success=false and the reason in "detail", the field the app reads.
package hong.writerpro.com.jinduoduo.stubs

import com.google.gson.JsonObject
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Routes each request by its path after /jc-auth/ to a handler that builds a map, which start
 * sends as JSON with status 200, while unknown paths get 404. Registering needs the code that
 * requestCode stored in codes and removes it once used. Tokens map to emails, so deleting an
 * account also drops its tokens, and a leftover token then gets "Invalid token".
 */
object AuthStub {
    private class Account(val userId: Int, val email: String, val password: String, var familyCode: String?)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val nextUserId = AtomicInteger(1)
    private val random = SecureRandom()

    /** Codes sent and not used yet, by email: what a person reads from the console. */
    val codes = ConcurrentHashMap<String, String>()

    fun start(): String = serve { exchange ->
        val body = exchange.bodyJson()
        val email = body.text("email")?.trim()?.lowercase().orEmpty()
        val reply = when (exchange.requestURI.path.removePrefix("/jc-auth/")) {
            "api/register/request-code" -> requestCode(email)
            "api/register" -> register(email, body)
            "api/login-password" -> accounts[email]?.takeIf { it.password == body.text("password") }
                ?.let { signedIn(it, body, newToken(it)) }
                ?: refused("Invalid email or password")
            "api/account/session" -> withToken(body) { account, token -> signedIn(account, body, token) }
            "api/account/delete" -> withToken(body) { account, _ ->
                accounts.remove(account.email)
                tokens.values.removeAll { it == account.email }
                mapOf("success" to true)
            }
            else -> return@serve json(404, mapOf("detail" to "not found"))
        }
        json(200, reply)
    }

    private fun requestCode(email: String): Map<String, Any?> {
        if (!EMAIL.matches(email)) return refused("Invalid email format")
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = code
        println("[auth stand-in] verification code for $email: $code")
        return mapOf("success" to true)
    }

    private fun register(email: String, body: JsonObject): Map<String, Any?> {
        val password = body.text("password").orEmpty()
        val code = body.text("verification_code").orEmpty()
        return when {
            !EMAIL.matches(email) -> refused("Invalid email format")
            password.length < 6 -> refused("Password must be at least 6 characters")
            !Regex("[0-9]{6}").matches(code) -> refused("Invalid verification code")
            accounts.containsKey(email) -> refused("Email already registered")
            codes[email] == null -> refused("Verification code not found")
            codes[email] != code -> refused("Invalid verification code")
            else -> {
                codes.remove(email)
                val account = Account(nextUserId.getAndIncrement(), email, password, null)
                accounts[email] = account
                signedIn(account, body, newToken(account))
            }
        }
    }

    private fun withToken(body: JsonObject, action: (Account, String) -> Map<String, Any?>): Map<String, Any?> {
        val token = body.text("token")?.trim().orEmpty()
        if (token.isEmpty()) return refused("Token is required")
        val account = tokens[token]?.let { accounts[it] } ?: return refused("Invalid token")
        return action(account, token)
    }

    // The family code sent with the first sign-in that has one becomes the account's.
    private fun signedIn(account: Account, body: JsonObject, token: String): Map<String, Any?> {
        if (account.familyCode == null) account.familyCode = body.text("family_code")?.takeIf { it.isNotBlank() }
        return mapOf(
            "success" to true,
            "token" to token,
            "email" to account.email,
            "user_id" to account.userId,
            "family_code" to account.familyCode,
            "plan_tier" to "FREE",
            "subscription_plan" to "free"
        )
    }

    private fun newToken(account: Account): String = UUID.randomUUID().toString().also { tokens[it] = account.email }

    private fun refused(reason: String): Map<String, Any?> = mapOf("success" to false, "detail" to reason)

    private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
}
