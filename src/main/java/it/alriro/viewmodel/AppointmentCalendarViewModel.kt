/*
 * Builds a calendar of 10-minute appointment slots and sends the booking the user picks. Calendar
 * data moves from fetchDataInBackground to checkBookedSlots, which fetches existing appointments
 * from now to the template's last available date and cuts them into grid-aligned BookedSlot
 * pieces. It then goes to populateSlotsList, which combines those pieces with the clinic time
 * tables from AuxiliaryRepository, marks each slot available or not, and packs the kept days into
 * groups of three. A request goes through the public sendAppointmentRequest, which builds the DTO
 * and passes it to the private overload; that overload retries a short appointment once on
 * conflict. All local dates and times are read in the inherited timeZone, and the inherited
 * networkErrorFlow is handed to both the fetch path and the send path.
 */
package it.alriro.viewmodel

import io.ktor.http.HttpStatusCode

import it.alriro.database.Identifier
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.PediatricianAppointmentDto
import it.alriro.networking.dto.RequestPediatricianAppointmentDto
import it.alriro.networking.service.AppointmentHttpService
import it.alriro.repository.AuxiliaryRepository
import it.alriro.repository.ContentRepository
import it.alriro.repository.PatientRepository
import it.alriro.transformations.AuxiliaryTransformations
import it.alriro.ui.calendar.UiDaySlot
import it.alriro.ui.calendar.UiGroupedDaySlot
import it.alriro.ui.calendar.UiTimeSlot
import it.alriro.ui.calendar.UiTimeSlotStatus
import it.alriro.utils.HHmm
import it.alriro.viewmodel.support.AppointmentRequestTemplate
import it.alriro.viewmodel.support.ForcedAppointmentRequestTemplate

import java.time.DayOfWeek

import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.flow.firstOrNull
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

import org.koin.core.qualifier.named

/**
 * Feeds the inherited calendar view model with booking data: the appointment list and the request
 * endpoint come from AppointmentHttpService, and opening hours come from AuxiliaryRepository. The
 * remaining constructor values pass straight to GenericAppointmentCalendarViewModel.
 */
class AppointmentCalendarViewModel(
    patientId: Identifier?,
    contentId: String?,
    private val appointmentHttpService: AppointmentHttpService,
    private val auxiliaryRepository: AuxiliaryRepository,
    private val auxiliaryTransformations: AuxiliaryTransformations,
    contentRepository: ContentRepository,
    patientRepository: PatientRepository,
) : GenericAppointmentCalendarViewModel(
    patientId = patientId,
    contentId = contentId,
    contentRepository = contentRepository,
    patientRepository = patientRepository
) {

    /**
     * A null from checkBookedSlots means the appointment fetch gave nothing, so the calendar stays
     * empty instead of showing every slot as free. A ForcedAppointmentRequestTemplate carries its
     * own length in minutes; any other template asks for DEFAULT_APPOINTMENT_DURATION.
     */
    override suspend fun fetchDataInBackground(template: AppointmentRequestTemplate): List<UiGroupedDaySlot> {
        val bookedSlots: List<BookedSlot> = checkBookedSlots(template)
            ?: return emptyList()
        val duration = if (template is ForcedAppointmentRequestTemplate)
            template.duration
        else
            DEFAULT_APPOINTMENT_DURATION

        return populateSlotsList(
            appointmentRequestTemplate = template,
            bookedSlots = bookedSlots,
            appointmentRequestDuration = duration,
        )
    }

    override suspend fun sendAppointmentRequest(
        requestTemplate: AppointmentRequestTemplate,
        selectedDateTime: Instant,
        notes: String?,
    ): HttpResult<Unit> {
        val duration =
            if (requestTemplate is ForcedAppointmentRequestTemplate)
                requestTemplate.duration
            else
                DEFAULT_APPOINTMENT_DURATION

        // The picked time comes as UTC: read back in UTC, it is sent in the view model's timeZone.
        val appointmentRequest = RequestPediatricianAppointmentDto(
            fromTime = selectedDateTime.toLocalDateTime(TimeZone.UTC).toInstant(timeZone),
            duration = duration,
            appointmentType = requestTemplate.appointmentType.id,
            notes = notes,
            contentId = contentId,
            patientId = patientId?.id
        )

        // The error check runs on the final response. After a conflict retry, only the retry's
        // outcome reaches networkErrorFlow, and the caller gets that response either way.
        return sendAppointmentRequest(
            request = appointmentRequest,
            isRetry = false,
        ).also { response ->
            if (response is HttpResult.Error)
                networkErrorFlow.tryEmit(response)
        }
    }

    /**
     * Turns server appointments into BookedSlot pieces keyed by local date and time in timeZone,
     * the form that populateSlotsList matches against its grid. It returns null only when the
     * fetch yields null.
     */
    private suspend fun checkBookedSlots(
        appointmentRequestTemplate: AppointmentRequestTemplate,
    ): List<BookedSlot>? {
        val appointments = getPediatricianAppointments(appointmentRequestTemplate)
            ?: return null

        val bookedSlots = mutableListOf<BookedSlot>()
        for (appointment in appointments) {
            // For an all-day appointment, duration counts days. Each day from startAt gets one
            // entry with isAllDay set, which makes populateSlotsList drop that whole day: duration
            // 3 starting on a Monday blocks Monday to Wednesday.
            if (appointment.allDay) {
                for (i in 0 until appointment.duration) {
                    val currentDateTime =
                        (appointment.startAt + i.days).toLocalDateTime(timeZone)
                    bookedSlots.add(
                        BookedSlot(
                            startTime = currentDateTime,
                            duration = 1,
                            isAllDay = true
                        )
                    )
                }
                continue
            }
            // Split the appointment into pieces aligned to the time slot grid
            var cursor = appointment.startAt
            var minutesLeft = appointment.duration
            while (cursor < appointment.endAt) {
                // Each piece runs from cursor to the next 10-minute boundary, capped by the
                // minutes left, and is filed under the boundary at or before cursor. Example:
                // start 9:05, duration 25, end 9:30 gives the pieces (9:00, 5), (9:10, 10), (9:20,
                // 10), so each grid slot can sum the minutes taken inside it.
                val offsetFromSlotStart = cursor.toLocalDateTime(timeZone).minute % TIME_SLOT_DURATION
                val slotStart = if (offsetFromSlotStart != 0)
                    cursor - offsetFromSlotStart.minutes
                else
                    cursor
                // The distance to the next boundary is 10 when cursor already sits on one.
                // coerceAtMost keeps the last piece within the appointment's length, and also
                // subtracts the piece from minutesLeft.
                val thisDuration = (slotStart + TIME_SLOT_DURATION.minutes - cursor)
                    .inWholeMinutes.coerceAtMost(minutesLeft.toLong()).also {
                        minutesLeft -= it
                    }

                bookedSlots.add(
                    BookedSlot(
                        startTime = slotStart.toLocalDateTime(timeZone),
                        duration = thisDuration.toInt(),
                        isAllDay = false
                    )
                )
                cursor += thisDuration.minutes
            }
        }

        return bookedSlots
    }

    private suspend fun getPediatricianAppointments(
        appointmentRequestTemplate: AppointmentRequestTemplate,
    ): List<PediatricianAppointmentDto>? {
        // The range runs from the current local date-time to the last second of lastAvailableDate,
        // both sent as zoneless ISO strings, so it covers exactly the dates the calendar walks.
        val startDate = Clock.System.now().toLocalDateTime(timeZone).toString()
        val endDate = LocalDateTime(
            appointmentRequestTemplate.lastAvailableDate,
            LocalTime(23, 59, 59)
        ).toString()

        // networkErrorFlow is passed to getOrFlowError; a null result or null data here is what
        // makes fetchDataInBackground return an empty calendar.
        return appointmentHttpService.getPediatricianAppointments(
            startDate = startDate,
            endDate = endDate,
        ).getOrFlowError(networkErrorFlow)?.data
    }

    /**
     * Walks each date from today to lastAvailableDate and builds its list of 10-minute UiTimeSlot
     * entries. It keeps only days with an available slot, unless showEmptyDays is set, and packs
     * them into groups of exactly three, padding the last group. A missing clinic config or
     * unreadable time tables give an empty list.
     */
    private suspend fun populateSlotsList(
        appointmentRequestTemplate: AppointmentRequestTemplate,
        bookedSlots: List<BookedSlot>,
        appointmentRequestDuration: Long,
        showEmptyDays: Boolean = false,
    ): List<UiGroupedDaySlot> {
        val now = Clock.System.now().toLocalDateTime(timeZone)
        val todayDate = now.date
        val currentTime = now.time
        val tomorrowDate = todayDate.plus(1, DateTimeUnit.DAY)
        var cursorDate = todayDate

        val requiredSlotType = appointmentRequestTemplate.appointmentType.slotType
        // firstOrNull reads only the first emission of the database flow, so later config changes
        // show up only when the calendar is built again.
        val clinicConfig = auxiliaryRepository.getClinicConfigFromDb().firstOrNull() ?: return emptyList()
        val timeTables = auxiliaryTransformations.unpackBlobbedTimeTables(
            clinicTimeTablesBlobbed = clinicConfig.clinicTimeTablesBlobbed
        ) ?: return emptyList()

        // Keeps only the slots whose type matches the template's appointment type and drops days
        // left with none. A day the clinic opens only for other appointment types therefore counts
        // as closed.
        val filteredTimeTables = timeTables.mapNotNull { table ->
            val slots = table.slots ?: return@mapNotNull null
            val filteredSlots = slots.filter { it.type == requiredSlotType }
            if (filteredSlots.isEmpty())
                null
            else
                table.copy(slots = filteredSlots)
        }
        val temporaryDaySlots = mutableListOf<UiDaySlot>()
        val groupedDaySlots = mutableListOf<UiGroupedDaySlot>()
        var groupedDaysCount = 0

        while (cursorDate <= appointmentRequestTemplate.lastAvailableDate) {
            val temporaryTimeSlots = mutableListOf<UiTimeSlot>()
            val cursorIsoDayNumber = cursorDate.dayOfWeek.isoDayNumber
            // Time tables are matched by ISO day number, 1 for Monday to 7 for Sunday; if several
            // share a day, the first one wins.
            val configuredTimeTable = filteredTimeTables.firstOrNull { it.day == cursorIsoDayNumber }
            val thereAreAllDayBookings = bookedSlots.any { it.startTime.date == cursorDate && it.isAllDay }
            val shouldShowPastSlots: Boolean
            var startTime: Duration
            var endTime: Duration
            // A day with no matching time table, or with an all-day booking, is skipped. With
            // showEmptyDays set, which fetchDataInBackground never does, it would instead get a
            // 9:00 to 11:30 block of unavailable slots; Sundays are skipped in both cases.
            if (configuredTimeTable == null || configuredTimeTable.slots.isNullOrEmpty() || thereAreAllDayBookings)
                if (!showEmptyDays || cursorDate.dayOfWeek == DayOfWeek.SUNDAY) {
                    cursorDate = cursorDate.plus(1, DateTimeUnit.DAY)
                    continue
                } else {
                    shouldShowPastSlots = true
                    startTime = 9.hours
                    endTime = startTime + 150.minutes
                }
            else {
                // The window runs from the start of the first configured slot to the end of the
                // last one. Gaps between slots are still stepped through, and the time-table check
                // below settles them. Both ends go through checkClinicTime.
                startTime = configuredTimeTable.slots?.firstOrNull()?.start.checkClinicTime()
                endTime = configuredTimeTable.slots?.lastOrNull()?.end.checkClinicTime()
                // If today's window has already closed, the day becomes a 150-minute block whose
                // slots are all NotAvailable. It then has no bookable slot and is left out unless
                // showEmptyDays is set.
                if (cursorDate == todayDate && endTime.inWholeSeconds < currentTime.toSecondOfDay()) {
                    shouldShowPastSlots = true
                    startTime = currentTime.hour.minutes + currentTime.minute.minutes +
                            TIME_SLOT_DURATION.minutes - (currentTime.minute % TIME_SLOT_DURATION).minutes
                    endTime = startTime + 150.minutes
                } else
                    shouldShowPastSlots = false
            }
            val todayBookedSlots = bookedSlots.filter { it.startTime.date == cursorDate }
            var slotCursor = startTime

            while (slotCursor < endTime) {
                // For today's normal window, slots that start before the current time of day are
                // stepped over without being added, so the list begins at the first future slot.
                if (cursorDate == todayDate && !shouldShowPastSlots && slotCursor.inWholeSeconds < currentTime.toSecondOfDay())
                    slotCursor += TIME_SLOT_DURATION.minutes
                else {
                    // This currentTime shadows the outer one: from here on it is the slot's start,
                    // not the present, and the time-table check below compares against the slot.
                    val currentTime = LocalTime.fromSecondOfDay(slotCursor.inWholeSeconds.toInt())
                    val currentDateTime = LocalDateTime(cursorDate, currentTime)

                    val status =
                        if (shouldShowPastSlots)
                            UiTimeSlotStatus.NotAvailable
                        else {
                            // The slot end is computed through an Instant in timeZone, so across a
                            // clock change it is the wall-clock time ten real minutes later.
                            val nextDateTime = (currentDateTime.toInstant(timeZone) + TIME_SLOT_DURATION.minutes)
                                .toLocalDateTime(timeZone)

                            val bookedAppointmentsAtSlotTime = todayBookedSlots.filter {
                                it.startTime >= currentDateTime && it.startTime < nextDateTime
                            }
                            when {
                                // Booked pieces decide first: the slot is free only if its
                                // unbooked minutes cover the request. Example: a 5-minute piece at
                                // 9:10 leaves 10 - 5 = 5, enough for a 5-minute request but not
                                // for a 10-minute one.
                                bookedAppointmentsAtSlotTime.isNotEmpty() ->
                                    if ((TIME_SLOT_DURATION - bookedAppointmentsAtSlotTime.sumOf { it.duration }) >= appointmentRequestDuration)
                                        UiTimeSlotStatus.Available
                                    else UiTimeSlotStatus.NotAvailable

                                // With no booking, the slot is available only if its start falls
                                // inside some configured slot, start included and end excluded.
                                // This check parses the raw strings without the checkClinicTime
                                // shift.
                                !configuredTimeTable?.slots.isNullOrEmpty() ->
                                    if (configuredTimeTable.slots.any { LocalTime.parse(it.start) <= currentTime && LocalTime.parse(it.end) > currentTime })
                                        UiTimeSlotStatus.Available
                                    else UiTimeSlotStatus.NotAvailable

                                else -> UiTimeSlotStatus.Available
                            }
                        }
                    temporaryTimeSlots.add(
                        UiTimeSlot(
                            hourString = currentDateTime.HHmm ?: "",
                            dateTime = currentDateTime,
                            status = status
                        )
                    )
                    slotCursor += TIME_SLOT_DURATION.minutes
                }
            }
            // A longer appointment needs enough consecutive free slots
            if (!shouldShowPastSlots && appointmentRequestDuration > TIME_SLOT_DURATION) {
                // Integer division gives how many consecutive slots, this one included, must all
                // be Available: 30 minutes needs 3, and 25 minutes needs 2. A slot too close to
                // the end of the list to have that many from it onward becomes NotAvailable.
                val additionalTimeSlotsRequired = appointmentRequestDuration / TIME_SLOT_DURATION
                temporaryTimeSlots.forEachIndexed { index, slot ->
                    if (slot.status == UiTimeSlotStatus.Available)
                        if (temporaryTimeSlots.size > index + (additionalTimeSlotsRequired - 1)) {
                            // The loop has only changed statuses at earlier indexes, so the window
                            // from index onward still sees the statuses computed above. Example:
                            // for 30 minutes, with 9:00 and 9:10 Available and 9:20 not, 9:00
                            // becomes NotAvailable.
                            val slotsInBetween = temporaryTimeSlots.subList(index, index + additionalTimeSlotsRequired.toInt())

                            for (slotToCheck in slotsInBetween) {
                                if (slotToCheck.status == UiTimeSlotStatus.Available)
                                    continue
                                else {
                                    slot.status = UiTimeSlotStatus.NotAvailable
                                    break
                                }
                            }
                        } else
                            slot.status = UiTimeSlotStatus.NotAvailable
                }
            }

            // Days without an available slot are dropped entirely, so a group holds the next
            // bookable days, not necessarily consecutive dates.
            if (showEmptyDays || temporaryTimeSlots.any { it.status == UiTimeSlotStatus.Available }) {
                temporaryDaySlots.add(
                    UiDaySlot(
                        year = cursorDate.year,
                        month = cursorDate.monthNumber,
                        monthString = resourceResolver.localizedMonth(cursorDate.monthNumber, true).lowercase(),
                        dayOfMonth = cursorDate.dayOfMonth,
                        weekDay = cursorDate.dayOfWeek.isoDayNumber,
                        dayString =
                            when (cursorDate) {
                                todayDate ->
                                    Strings.today

                                tomorrowDate ->
                                    Strings.tomorrow

                                else ->
                                    resourceResolver.localizedDayOfWeek(
                                        dayOfWeek = cursorDate.dayOfWeek.isoDayNumber
                                    )
                            },
                        timeSlotList = temporaryTimeSlots
                    )
                )

                // Every third kept day closes a group. toList copies the buffer, so the clear()
                // below does not empty the group just stored.
                groupedDaysCount++

                if (groupedDaysCount == 3) {
                    val toAdd = UiGroupedDaySlot(temporaryDaySlots.toList())
                    groupedDaySlots.add(toAdd)
                    temporaryDaySlots.clear()
                    groupedDaysCount = 0
                }
            }

            cursorDate = cursorDate.plus(1, DateTimeUnit.DAY)
        }

        // Fill the last group with placeholder days
        if (temporaryDaySlots.size > 0) {
            // cursorDate is now past lastAvailableDate, so the padding uses the dates that follow.
            // Each non-Sunday gets 9:00 to 11:30 as 15 NotAvailable slots, and Sundays are passed
            // over, until the group holds three days; one leftover day gets two padding days.
            while (temporaryDaySlots.size < 3) {
                val temporaryTimeSlots = mutableListOf<UiTimeSlot>()
                if (cursorDate.dayOfWeek != DayOfWeek.SUNDAY) {
                    val startTime = 9.hours
                    val endTime = startTime + 150.minutes
                    var slotCursor = startTime
                    while (slotCursor < endTime) {
                        val currentTime = LocalTime.fromSecondOfDay(slotCursor.inWholeSeconds.toInt())
                        val currentDateTime = LocalDateTime(cursorDate, currentTime)

                        val status = UiTimeSlotStatus.NotAvailable

                        temporaryTimeSlots.add(
                            UiTimeSlot(
                                hourString = currentDateTime.HHmm ?: "",
                                dateTime = currentDateTime,
                                status = status
                            )
                        )
                        slotCursor += TIME_SLOT_DURATION.minutes
                    }

                    temporaryDaySlots.add(
                        UiDaySlot(
                            year = cursorDate.year,
                            month = cursorDate.monthNumber,
                            monthString = resourceResolver.localizedMonth(cursorDate.monthNumber, true).lowercase(),
                            dayOfMonth = cursorDate.dayOfMonth,
                            weekDay = cursorDate.dayOfWeek.isoDayNumber,
                            dayString =
                                when (cursorDate) {
                                    todayDate ->
                                        Strings.today

                                    tomorrowDate ->
                                        Strings.tomorrow

                                    else ->
                                        resourceResolver.localizedDayOfWeek(
                                            dayOfWeek = cursorDate.dayOfWeek.isoDayNumber
                                        )
                                },
                            timeSlotList = temporaryTimeSlots
                        )
                    )
                }

                cursorDate = cursorDate.plus(1, DateTimeUnit.DAY)
            }
            // The buffer goes in without a copy because nothing changes it after this point.
            groupedDaySlots.add(UiGroupedDaySlot(temporaryDaySlots))
        }
        return groupedDaySlots
    }

    /**
     * One piece of an existing appointment, with startTime as a local time in timeZone. duration
     * is in minutes for timed pieces and 1 for each day of an all-day appointment. Days with an
     * all-day entry never reach the minute sum, so that 1 is never compared against a slot.
     */
    private data class BookedSlot(
        val startTime: LocalDateTime,
        val duration: Int,
        val isAllDay: Boolean,
    )

    // Times on a half-slot boundary are shifted by 5 minutes onto the slot grid
    private fun String?.checkClinicTime(end: Boolean = false): Duration {
        /**
         * Turns a time string into an offset from midnight; an unparseable value yields
         * Duration.ZERO, and a zero end leaves the day with no slots. Example: 08:35 becomes
         * 8h40m, or 8h30m with end = true, while 08:40 and 08:37 stay as they are. The shown
         * callers never pass end, so both ends of a window move forward.
         */
        return kotlin.runCatching {
            val time = LocalTime.parse(this ?: "")

            val result = time.hour.hours + time.minute.minutes

            if (time.minute % 5 == 0 && time.minute % TIME_SLOT_DURATION != 0)
                result + if (end) (-5).minutes else 5.minutes
            else
                result
        }.getOrDefault(Duration.ZERO)
    }

    private suspend fun sendAppointmentRequest(
        request: RequestPediatricianAppointmentDto,
        isRetry: Boolean = false,
    ): HttpResult<Unit> {
        val response = appointmentHttpService.requestPediatricianAppointment(request)
        // On conflict, a short appointment is retried once right after the requested time
        return if (response is HttpResult.Error.ClientError && response.statusCode == HttpStatusCode.Conflict.value && !isRetry && request.duration < DEFAULT_APPOINTMENT_DURATION) {
            // The retry keeps the same length and starts where the conflicting request would have
            // ended, so a 5-minute request at 9:00 is retried at 9:05. isRetry = true stops any
            // further recursion, and the retry's response is returned as it is.
            val newRequest = request.copy(fromTime = request.fromTime + request.duration.minutes)
            sendAppointmentRequest(request = newRequest, isRetry = true)
        } else
            response
    }

    companion object {
        /**
         * Minutes requested by any template that is not a ForcedAppointmentRequestTemplate; also
         * the length below which a conflicting request gets its one retry.
         */
        private const val DEFAULT_APPOINTMENT_DURATION = 10L

        private const val FAKE_SLOT_COUNT = 15

        /**
         * Minutes per calendar slot. Booked pieces, slot steps and the consecutive-slot check all
         * follow this grid, and each slot's booked-minute sum is compared against it.
         */
        private const val TIME_SLOT_DURATION = 10

        private const val QUALIFIER_ID = "Appointment"
        val QUALIFIER = named(QUALIFIER_ID)
    }
}
