/*
 * Holds a supplementary check-in draft of date, count and note, and turns it into the request
 * model.
 */
package hong.writerpro.com.jinduoduo.presentation.child.taskdetail

import hong.writerpro.com.jinduoduo.domain.model.SupplementaryCheckinRequest
import java.time.LocalDate

internal data class LocalSupplementaryDraft(
    val date: LocalDate,
    val count: Int,
    val note: String
) {
    /**
     * The date becomes its ISO text (year-month-day), count passes through unchecked, and a note
     * that is blank after trimming is sent as null.
     */
    fun toRequest(): SupplementaryCheckinRequest = SupplementaryCheckinRequest(
        date = date.toString(),
        count = count,
        note = note.trim().ifBlank { null }
    )
}
