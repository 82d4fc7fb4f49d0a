/*
 * Carries the prepared JPEG bytes with their MIME type and pixel dimensions.
 */
package hong.writerpro.com.jinduoduo.core

data class PreparedProofImage(
    val bytes: ByteArray,
    val mimeType: String,
    val width: Int,
    val height: Int,
)
