/*
 * Raw image bytes with an optional MIME type for one proof upload.
 */
package hong.writerpro.com.jinduoduo.data.family

data class ProofImageUpload(
    val bytes: ByteArray,
    val mimeType: String? = null
)
