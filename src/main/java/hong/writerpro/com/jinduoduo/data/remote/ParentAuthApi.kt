/*
 * Declares Retrofit suspend calls for parent accounts, each posting its request object as the body
 * and returning the decoded reply. Login, session refresh and email registration return
 * MacroLoginResponse, while the register-code request and account deletion return
 * MacroBasicResponse.
 */
package hong.writerpro.com.jinduoduo.data.remote

import hong.writerpro.com.jinduoduo.data.remote.dto.AccountSessionRequest
import hong.writerpro.com.jinduoduo.data.remote.dto.DeleteAccountRequest
import hong.writerpro.com.jinduoduo.data.remote.dto.MacroBasicResponse
import hong.writerpro.com.jinduoduo.data.remote.dto.MacroLoginResponse
import hong.writerpro.com.jinduoduo.data.remote.dto.ParentRegisterRequest
import hong.writerpro.com.jinduoduo.data.remote.dto.PasswordLoginRequest
import hong.writerpro.com.jinduoduo.data.remote.dto.RegisterCodeRequest
import retrofit2.http.Body
import retrofit2.http.POST

interface ParentAuthApi {
    /**
     * Paths have no leading slash, so they resolve under the base URL's path; a non-2xx reply
     * throws HttpException instead of returning a response.
     */
    @POST("api/login-password")
    suspend fun loginWithPassword(@Body request: PasswordLoginRequest): MacroLoginResponse

    @POST("api/account/session")
    suspend fun refreshAccountSession(@Body request: AccountSessionRequest): MacroLoginResponse

    @POST("api/register/request-code")
    suspend fun requestRegisterCode(@Body request: RegisterCodeRequest): MacroBasicResponse

    @POST("api/register")
    suspend fun registerWithEmail(@Body request: ParentRegisterRequest): MacroLoginResponse

    @POST("api/account/delete")
    suspend fun deleteAccount(@Body request: DeleteAccountRequest): MacroBasicResponse
}
