/*
 * Request body holding a session token and an optional family_code value.
 */
package hong.writerpro.com.jinduoduo.data.remote.dto

import com.google.gson.annotations.SerializedName

data class AccountSessionRequest(
    val token: String,
    @SerializedName("family_code") val familyCode: String? = null
)
