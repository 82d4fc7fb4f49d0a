/*
 * Immutable snapshot of the auth form fields, verification-code cooldown, loading flag and
 * messages. The defaults describe an empty sign-in form.
 */
package hong.writerpro.com.jinduoduo.presentation.auth

data class AuthUiState(
    val mode: AuthMode = AuthMode.SIGN_IN,
    val email: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val verificationCode: String = "",
    val registerCodeCooldownRemaining: Int = 0,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val noticeMessage: String? = null
) {
    /**
     * True only in SIGN_UP mode.
     */
    val isSignUp: Boolean
        get() = mode == AuthMode.SIGN_UP
}
