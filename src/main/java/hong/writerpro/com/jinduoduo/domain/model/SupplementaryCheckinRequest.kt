/*
 * Holds a make-up check-in request: date string, count, optional note.
 */
package hong.writerpro.com.jinduoduo.domain.model

data class SupplementaryCheckinRequest(
    val date: String,
    val count: Int,
    val note: String? = null,
)
