/*
 * Email and password login body; the optional family_code key defaults to null.
 */
package hong.writerpro.com.jinduoduo.data.remote.dto

import com.google.gson.annotations.SerializedName

data class PasswordLoginRequest(
    val email: String,
    val password: String,
    @SerializedName("family_code") val familyCode: String? = null
)
