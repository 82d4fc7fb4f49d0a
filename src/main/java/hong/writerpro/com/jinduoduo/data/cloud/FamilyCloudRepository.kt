/*
 * Contract for cloud storage of one family: it normalizes family codes, loads and saves a whole
 * FamilyCloudState per code, and uploads proof images, returning a string reference.
 */
package hong.writerpro.com.jinduoduo.data.cloud

import hong.writerpro.com.jinduoduo.domain.model.FamilyCloudState

interface FamilyCloudRepository {
    val isEnabled: Boolean

    fun normalizeFamilyCode(raw: String?): String?

    suspend fun loadFamilyState(familyCode: String): FamilyCloudState?

    suspend fun saveFamilyState(familyCode: String, state: FamilyCloudState)

    suspend fun uploadProofImage(
        familyCode: String,
        taskId: String,
        bytes: ByteArray,
        mimeType: String? = null
    ): String
}
