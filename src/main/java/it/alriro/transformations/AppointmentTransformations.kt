/*
 * Turns appointment slots from the network into calendar data for the UI and into database rows.
 * appointmentSlotToDayList converts each slot to a UiTimeSlot in the given time zone and gets its
 * status from isAvailable. It then groups the slots by local date into labelled UiDaySlot entries.
 * dtoToDbo builds a storable AppointmentSlot whose id comes from the parent slot and both times.
 */
package it.alriro.transformations

import it.alriro.db.AppointmentSlot
import it.alriro.i18n.Strings
import it.alriro.networking.dto.AppointmentSlotDto
import it.alriro.ui.calendar.UiDaySlot
import it.alriro.ui.calendar.UiTimeSlot
import it.alriro.ui.calendar.UiTimeSlotStatus
import it.alriro.utils.HHmm
import it.alriro.utils.ResourceResolver
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Transformations for an [Appointment] entity.
 */
object AppointmentTransformations {

    fun appointmentSlotToDayList(
        vaccinationSlots: Collection<AppointmentSlotDto>,
        resourceResolver: ResourceResolver,
        timeZone: TimeZone,
    ): List<UiDaySlot> {

        val now = Clock.System.now().toLocalDateTime(timeZone)
        // Despite its name this is the current moment, not the start of the day, so a slot that
        // began earlier today is already past for isAvailable.
        val today = now.toInstant(timeZone)
        val tomorrow = now.date.plus(1, DateTimeUnit.DAY)

        // Days come out in the order their first slot appears in the input, and slots inside a day
        // keep input order; nothing here sorts them.
        return vaccinationSlots.asSequence().map { slot ->

            val dateTime = slot.startAt.toLocalDateTime(timeZone)

            // Delegate available state
            UiTimeSlot(
                hourString = dateTime.HHmm ?: "",
                dateTime = dateTime,
                status = isAvailable(slot, today),
            )

        }.groupBy { it.dateTime.date }.map { (date, periods) ->

            // Localise days
            val label = when (date) {
                now.date -> Strings.today
                tomorrow -> Strings.tomorrow
                else -> resourceResolver.localizedDayOfWeek(date.dayOfWeek.isoDayNumber)
            }

            UiDaySlot(
                year = date.year,
                month = date.monthNumber,
                monthString = resourceResolver.localizedMonth(date.monthNumber, true).lowercase(),
                dayOfMonth = date.dayOfMonth,
                weekDay = date.dayOfWeek.isoDayNumber,
                dayString = label,
                timeSlotList = periods.toMutableList(),
            )
        }
    }

    private fun isAvailable(
        vaccinationSlot: AppointmentSlotDto,
        now: Instant,
    ): UiTimeSlotStatus {
        return when {
            !vaccinationSlot.isFree -> UiTimeSlotStatus.NotAvailable
            // A slot starting exactly now still counts as available, since only a strictly earlier
            // start is rejected.
            vaccinationSlot.startAt < now -> UiTimeSlotStatus.NotAvailable
            else -> UiTimeSlotStatus.Available
        }
    }

    fun dtoToDbo(
        deadlineTypeId: String,
        dto: AppointmentSlotDto,
        timeZone: TimeZone,
    ): AppointmentSlot {
        // The wall-clock time in timeZone is read as if it were UTC, so 09:00 local becomes the
        // epoch millis of 09:00Z whatever the zone offset.
        val startAtLong =
            dto.startAt.toLocalDateTime(timeZone).toInstant(TimeZone.UTC)
                .toEpochMilliseconds()
        val endAtLong =
            dto.endAt.toLocalDateTime(timeZone).toInstant(TimeZone.UTC)
                .toEpochMilliseconds()
        // Two DTOs with the same parent and times yield the same id, e.g. parent p1 with 1000 and
        // 2000 gives p1#1000#2000.
        return AppointmentSlot(
            id = "${dto.parentSlotId}#$startAtLong#$endAtLong",
            parentSlotId = dto.parentSlotId,
            deadlineTypeId = deadlineTypeId,
            startAt = startAtLong,
            endAt = endAtLong,
        )
    }
}
