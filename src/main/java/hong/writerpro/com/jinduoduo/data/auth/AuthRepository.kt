/*
 * Suspending contract for account lifecycle calls. Calls that create or renew a login return an
 * AuthSession. The family code defaults to null, so callers may leave it out.
 */
package hong.writerpro.com.jinduoduo.data.auth

interface AuthRepository {
    suspend fun requestRegisterCode(email: String): String
    suspend fun register(
        email: String,
        password: String,
        verificationCode: String,
        familyCode: String? = null,
    ): AuthSession
    suspend fun signIn(
        email: String,
        password: String,
        familyCode: String? = null,
    ): AuthSession
    suspend fun refreshSession(
        accessToken: String,
        email: String,
        familyCode: String? = null,
    ): AuthSession
    suspend fun deleteAccount(accessToken: String): String
}
