/*
 * Generic server reply in which every field is nullable and defaults to null.
 */
package hong.writerpro.com.jinduoduo.data.remote.dto

data class MacroBasicResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val detail: String? = null,
    val error: String? = null
) {
    /**
     * Returns detail if set, else error, else message; null when all three are null.
     */
    val bestMessage: String? get() = detail ?: error ?: message
}
