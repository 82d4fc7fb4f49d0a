/*
 * Produces, parses and compares ISO-8601 timestamps with offsets, kept as strings and stamped in
 * the device's default time zone.
 */
package hong.writerpro.com.jinduoduo.core

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit

object DateTimeUtils {
    private val formatter: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME

    fun nowIso(): String = OffsetDateTime.now(ZoneId.systemDefault()).format(formatter)

    /**
     * Compares calendar dates, each in its own stored offset. It returns false when either value
     * is null, blank or unparseable.
     */
    fun isSameDay(lhs: String?, rhs: String = nowIso()): Boolean {
        val lhsDate = parse(lhs) ?: return false
        val rhsDate = parse(rhs) ?: return false
        return lhsDate.toLocalDate() == rhsDate.toLocalDate()
    }

    fun daysAgo(days: Long): String =
        OffsetDateTime.now(ZoneId.systemDefault()).minus(days, ChronoUnit.DAYS).format(formatter)

    /**
     * Returns null rather than throwing for null, blank or non-offset input, which isSameDay turns
     * into false.
     */
    fun parse(value: String?): OffsetDateTime? {
        if (value.isNullOrBlank()) return null
        return try {
            OffsetDateTime.parse(value, formatter)
        } catch (_: DateTimeParseException) {
            null
        }
    }
}
