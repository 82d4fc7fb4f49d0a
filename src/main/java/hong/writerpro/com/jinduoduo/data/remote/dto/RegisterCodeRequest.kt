/*
 * Request body that carries a single email field.
 */
package hong.writerpro.com.jinduoduo.data.remote.dto

data class RegisterCodeRequest(
    val email: String
)
