/*
 * Converts between stored Long values and kotlinx-datetime types, with Booleans stored as 1 or 0
 * and instants as epoch milliseconds. It also formats dates as padded numeric strings or localized
 * long dates. A null input gives a null result throughout.
 */
package it.alriro.utils

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime

val Instant.longValue: Long
    get() = toEpochMilliseconds()

val Collection<Boolean>.longValues: Collection<Long>
    get() = map { it.longValue }

val Long?.instantValue: Instant?
    get() = if (this != null) Instant.fromEpochMilliseconds(this) else null

fun Long?.localDateTime(timeZone: TimeZone): LocalDateTime? = instantValue?.toLocalDateTime(timeZone)

fun Long?.localDate(timeZone: TimeZone): LocalDate? = instantValue?.toLocalDateTime(timeZone)?.date

val LocalDateTime?.HHmm: String?
    get() = this?.time?.let {
        "${pad(it.hour, 2)}:${pad(it.minute, 2)}"
    }

/**
 * Day and month go through pad with width 2, the year is printed unchanged, and slashes separate
 * the parts.
 */
val LocalDateTime?.ddMMyyyy: String?
    get() = this?.date?.let {
        "${pad(it.dayOfMonth, 2)}/${pad(it.month.number, 2)}/${it.year}"
    }

fun LocalDateTime?.fullDate(
    resourceResolver: ResourceResolver
) = this?.date?.fullDate(resourceResolver)

/**
 * The weekday is looked up by ISO number (Monday is 1) and the month by number (January is 1),
 * both lowercased; the day of month is printed unpadded.
 */
fun LocalDate?.fullDate(
    resourceResolver: ResourceResolver
) = this?.let {
    val dayOfWeek = resourceResolver.localizedDayOfWeek(it.dayOfWeek.isoDayNumber).lowercase()
    val dayOfMonth = it.dayOfMonth.toString()
    val month = resourceResolver.localizedMonth(it.month.number).lowercase()
    "$dayOfWeek $dayOfMonth $month ${it.year}"
}

val Boolean.longValue: Long
    get() = if (this) 1L else 0L
