/*
 * Registration body: email, password and verification_code are required, while family_code may be
 * left null.
 */
package hong.writerpro.com.jinduoduo.data.remote.dto

import com.google.gson.annotations.SerializedName

data class ParentRegisterRequest(
    val email: String,
    val password: String,
    @SerializedName("verification_code") val verificationCode: String,
    @SerializedName("family_code") val familyCode: String? = null
)
