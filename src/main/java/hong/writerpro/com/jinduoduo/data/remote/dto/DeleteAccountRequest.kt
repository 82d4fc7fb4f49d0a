/*
 * Request body that sends the access token under the JSON name token.
 */
package hong.writerpro.com.jinduoduo.data.remote.dto

import com.google.gson.annotations.SerializedName

data class DeleteAccountRequest(
    @SerializedName("token") val accessToken: String
)
