/*
 * Holds a supplementary check-in draft and converts it into a SupplementaryCheckinRequest.
 */
package hong.writerpro.com.jinduoduo.presentation.child.tasks

import hong.writerpro.com.jinduoduo.domain.model.SupplementaryCheckinRequest
import java.time.LocalDate

internal data class LocalSupplementaryDraft(
    val date: LocalDate,
    val count: Int,
    val note: String
) {
    /**
     * The date is sent as ISO-8601 text and the note is trimmed, so a blank or whitespace-only
     * note becomes null.
     */
    fun toRequest(): SupplementaryCheckinRequest =
        SupplementaryCheckinRequest(
            date.toString(),
            count,
            note.trim().ifBlank { null }
        )
}
