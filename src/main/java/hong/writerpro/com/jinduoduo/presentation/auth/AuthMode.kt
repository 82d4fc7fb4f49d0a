/*
 * The two modes of the auth screen: signing in or signing up.
 */
package hong.writerpro.com.jinduoduo.presentation.auth

enum class AuthMode {
    SIGN_IN,
    SIGN_UP
}
