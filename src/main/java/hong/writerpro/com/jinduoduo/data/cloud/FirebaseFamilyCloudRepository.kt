package hong.writerpro.com.jinduoduo.data.cloud

import com.google.gson.Gson
import hong.writerpro.com.jinduoduo.domain.model.FamilyCloudState
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Keeps each family's whole state as one JSON document of a Firebase-style realtime database
 * (<database>/families/<CODE>.json) and proof photos as objects of a Firebase-style storage bucket.
 * Both addresses are settings (System properties jinduoduo.cloudDatabaseUrl and
 * jinduoduo.cloudStorageUrl); without the database setting the cloud is off.
 */
class FirebaseFamilyCloudRepository(
    private val client: OkHttpClient,
    private val gson: Gson
) : FamilyCloudRepository {
    private val databaseUrl: HttpUrl? = System.getProperty("jinduoduo.cloudDatabaseUrl")?.takeIf { it.isNotBlank() }?.toHttpUrl()
    private val storageUrl: HttpUrl? = System.getProperty("jinduoduo.cloudStorageUrl")?.takeIf { it.isNotBlank() }?.toHttpUrl()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    override val isEnabled: Boolean
        get() = databaseUrl != null

    // " ab-1234 " becomes "AB-1234"; blank input or any other form gives null.
    override fun normalizeFamilyCode(raw: String?): String? {
        val code = raw?.trim()?.uppercase(Locale.ROOT).orEmpty()
        return code.takeIf { FAMILY_CODE.matches(it) }
    }

    override suspend fun loadFamilyState(familyCode: String): FamilyCloudState? = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(familyDocumentUrl(familyCode)).get().build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty().trim()
            check(response.isSuccessful) { "云端读取失败（${response.code}）" }
            // The database answers "null" for a family with nothing stored yet.
            if (body.isEmpty() || body == "null") null else gson.fromJson(body, FamilyCloudState::class.java)
        }
    }

    override suspend fun saveFamilyState(familyCode: String, state: FamilyCloudState) {
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(familyDocumentUrl(familyCode))
                .put(gson.toJson(state).toRequestBody(jsonMediaType))
                .build()
            client.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "云端保存失败（${response.code}）" }
            }
        }
    }

    override suspend fun uploadProofImage(
        familyCode: String,
        taskId: String,
        bytes: ByteArray,
        mimeType: String?
    ): String = withContext(Dispatchers.IO) {
        val bucket = storageUrl ?: error("云端存储未配置，暂时无法上传照片")
        val contentType = mimeType?.takeIf { it.isNotBlank() } ?: "image/jpeg"
        // One object per upload, so no later photo of the same task replaces this one.
        val extension = if (contentType.endsWith("png")) "png" else "jpg"
        val objectName = "families/$familyCode/proofs/$taskId-${UUID.randomUUID()}.$extension"
        val request = Request.Builder()
            .url(
                bucket.newBuilder()
                    .addPathSegment("o")
                    .addQueryParameter("uploadType", "media")
                    .addQueryParameter("name", objectName)
                    .build()
            )
            .post(bytes.toRequestBody(contentType.toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "图片上传失败（${response.code}）" }
        }
        // The object's download address: <bucket>/o/<encoded name>?alt=media
        bucket.newBuilder()
            .addPathSegment("o")
            .addPathSegment(objectName)
            .addQueryParameter("alt", "media")
            .build()
            .toString()
    }

    private fun familyDocumentUrl(familyCode: String): HttpUrl {
        val database = databaseUrl ?: error("当前云端同步未启用")
        return database.newBuilder()
            .addPathSegment("families")
            .addPathSegment("$familyCode.json")
            .build()
    }

    private companion object {
        // The form SessionStore gives family codes: two letters, a dash, four digits.
        val FAMILY_CODE = Regex("[A-Z]{2}-[0-9]{4}")
    }
}
