package com.privarix.push

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit

/** Date strings of the app's calls, "yyyyMMddHHmmss" in local time. */
object DateUtils {
    private const val PATTERN = "yyyyMMddHHmmss"

    /** Epoch millis of "20240131083000" and the like, null when the text does not parse. */
    fun parseToMillis(text: String): Long? = toTimestamp(text, PATTERN)

    /** Whole calendar days between the two dates, null when either does not parse. */
    fun daysBetween(start: String, end: String): Int? {
        val startDate = parse(start, PATTERN) ?: return null
        val endDate = parse(end, PATTERN) ?: return null
        return ChronoUnit.DAYS.between(startDate.toLocalDate(), endDate.toLocalDate()).toInt()
    }

    /** Epoch millis of a local time written in the given pattern, null when it does not parse. */
    fun toTimestamp(text: String, pattern: String): Long? =
        parse(text, pattern)?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()

    private fun parse(text: String, pattern: String): LocalDateTime? = try {
        LocalDateTime.parse(text, DateTimeFormatter.ofPattern(pattern))
    } catch (e: DateTimeParseException) {
        null
    }
}
