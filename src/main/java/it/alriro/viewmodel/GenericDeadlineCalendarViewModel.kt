/*
 * Books an appointment slot for content whose typology is a generic deadline. The deadline
 * settings are read from the content's JSON extra info and put into a
 * ForcedGenericDeadlineRequestTemplate; slots are downloaded and the free ones stored; the days
 * are grouped three per row; the chosen slot is then posted back. sendAppointmentRequest finds the
 * chosen slot among the rows persisted by fetchDataInBackground for the same deadline type, so
 * slots must be loaded before a request is sent. Both steps reject any other template type with an
 * IllegalArgumentException.
 */
package it.alriro.viewmodel

import co.touchlab.kermit.Logger
import io.ktor.http.HttpStatusCode
import it.alriro.database.Identifier
import it.alriro.database.TypologyEnum
import it.alriro.db.LoggedUserContent
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.AppointmentSlotDto
import it.alriro.networking.dto.ContentDto
import it.alriro.networking.dto.DeadlineExtraInfo
import it.alriro.networking.dto.RequestAppointmentDto
import it.alriro.networking.service.AppointmentHttpService
import it.alriro.networking.service.ContentHttpService
import it.alriro.networking.service.PatientHttpService
import it.alriro.repository.AppointmentRepository
import it.alriro.repository.ContentRepository
import it.alriro.repository.PatientRepository
import it.alriro.transformations.AppointmentTransformations
import it.alriro.transformations.ContentTransformations
import it.alriro.ui.UiGenericError
import it.alriro.ui.calendar.UiDaySlot
import it.alriro.ui.calendar.UiGroupedDaySlot
import it.alriro.ui.calendar.UiTimeSlot
import it.alriro.ui.calendar.UiTimeSlotStatus
import it.alriro.utils.HHmm
import it.alriro.utils.injectLogger
import it.alriro.utils.localDate
import it.alriro.utils.localDateTime
import it.alriro.viewmodel.support.AppointmentRequestTemplate
import it.alriro.viewmodel.support.ForcedGenericDeadlineRequestTemplate
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Duration.Companion.minutes
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named

/**
 * Open so that subclasses can override the internal hooks for fetching, persisting and requesting
 * slots while keeping the grouping and lookup logic.
 */
open class GenericDeadlineCalendarViewModel(
    patientId: Identifier?,
    contentId: String?,
    internal val appointmentHttpService: AppointmentHttpService,
    internal val appointmentRepository: AppointmentRepository,
    internal val contentHttpService: ContentHttpService,
    contentRepository: ContentRepository,
    internal val patientHttpService: PatientHttpService,
    patientRepository: PatientRepository,
    private val contentTransformations: ContentTransformations,
) : GenericAppointmentCalendarViewModel(
    patientId,
    contentId,
    contentRepository,
    patientRepository
) {

    private val log: Logger by injectLogger("GenericDeadlineCalendarViewModel")

    /**
     * Returns null for any other typology, which lets loadTemplateFromContent fall back to the
     * parent template. A matching typology with missing or undecodable extra info throws
     * IllegalStateException instead; a decode failure is logged first.
     */
    open fun getDeadlineInfoFromContent(content: LoggedUserContent): DeadlineExtraInfo? {
        val extraInfoString: String? = if (content.typology == TypologyEnum.GENERIC_DEADLINE.code)
            content.extraInfo
        else
            return null
        val extraInfo = extraInfoString?.let {
            runCatching {
                this.jsonHandler.decodeFromString<DeadlineExtraInfo>(it)
            }
                .onFailure {
                    log.e(it) { "Error decoding DeadlineExtraInfo" }
                }
                .getOrNull()
        } ?: throw IllegalStateException(Strings.error_appointment_type_not_defined)
        return extraInfo
    }


    /**
     * When the content carries no date, the last available date is today plus 30 days in the view
     * model's time zone. Because getDeadlineInfoFromContent can throw, the super fallback only
     * covers non-deadline typologies.
     */
    override suspend fun loadTemplateFromContent(
        content: LoggedUserContent,
        patientId: Identifier?
    ): AppointmentRequestTemplate =
        getDeadlineInfoFromContent(content)
            ?.let { extraInfo ->
                val initialDate = content.date.localDate(timeZone)
                    ?: Clock.System.now().toLocalDateTime(timeZone).date.plus(
                        30,
                        DateTimeUnit.DAY
                    )
                // The duration string is parsed as a double and truncated, so "25.7" gives 25;
                // null or unparseable text gives 20.
                val slotDuration = content.durationString?.toDoubleOrNull()?.toLong()
                    ?: DEFAULT_APPOINTMENT_DURATION
                ForcedGenericDeadlineRequestTemplate(
                    lastAvailableDate = initialDate,
                    duration = slotDuration,
                    messageId = content.id,
                    patientId = patientId?.id,
                    deadlineInfo = extraInfo
                )
            }
            ?: super.loadTemplateFromContent(content, patientId)

    /**
     * Throws IllegalArgumentException when the view model was built without a contentId.
     */
    internal open suspend fun fetchAppointmentSlots(
        template: AppointmentRequestTemplate
    ): HttpResult<List<AppointmentSlotDto>> =
        appointmentHttpService.getAppointmentSlots(requireNotNull(contentId))

    internal open suspend fun persistAppointmentSlots(
        template: AppointmentRequestTemplate,
        availableSlots: List<AppointmentSlotDto>
    ) {
        require(template is ForcedGenericDeadlineRequestTemplate)
        // Slots are stored under the deadline type, which is the same key sendAppointmentRequest
        // later queries.
        appointmentRepository.persistAppointmentSlots(template.deadlineInfo.deadlineType, availableSlots, timeZone)
    }

    override suspend fun fetchDataInBackground(
        template: AppointmentRequestTemplate
    ): List<UiGroupedDaySlot> {
        // The table is emptied first, so slots from an earlier load can never match a later
        // request, even when this fetch fails.
        appointmentRepository.clearAllAppointmentSlots()
        val result = fetchAppointmentSlots(template)
        // 409 Conflict is turned into an "already booked" exception before generic error handling,
        // so it surfaces as a thrown message rather than a network error.
        if(result is HttpResult.Error.ClientError && result.statusCode == HttpStatusCode.Conflict.value){
            throw Exception(Strings.error_appointment_already_booked)
        }

        // A null result ends the load with no rows.
        val slots = result.getOrFlowError(networkErrorFlow)
            ?: return emptyList()

        // If the server returns slots but none are free, the calendar stays empty and nothing is
        // persisted.
        val onlyAvailableSlots = slots.filter { it.isFree }
        if (onlyAvailableSlots.isEmpty()) {
            return emptyList()
        }

        persistAppointmentSlots(template, onlyAvailableSlots)
        val hasFakeSlots = (template as? ForcedGenericDeadlineRequestTemplate)
            ?.deadlineInfo
            ?.enableFakeSlots == true
        // The day list is built from all slots, not only the free ones, while only free ones are
        // stored for the request lookup.
        val daySlots =
            AppointmentTransformations.appointmentSlotToDayList(slots, resourceResolver, timeZone)
        // This mutates each day's slot list in place, before chunking.
        if (hasFakeSlots) addFakeSlot(daySlots)
        return (
                if (hasFakeSlots) {
                    // For example, 7 days give rows of 3, 3 and 1. With fake slots enabled, the
                    // last row is padded with 2 simulated days.
                    daySlots.chunkedAddingFake(3)
                }
                else {
                    daySlots.chunked(3)
                }
                )
            .map { listOfDays -> UiGroupedDaySlot(listOfDays) }
    }

    private fun addFakeSlot(daySlots: List<UiDaySlot>) {
        // Each day with at least one slot gets one extra NotAvailable slot 20 minutes after its
        // last slot, e.g. 11:40 becomes 12:00. Days without slots are skipped. Going through
        // Instant keeps the step correct across offset changes in timeZone.
        daySlots.forEach { day ->
            day.timeSlotList.lastOrNull()?.dateTime
                ?.let { lastDateTime ->
                    val newTimeDate = lastDateTime.toInstant(timeZone)
                        .plus(DEFAULT_APPOINTMENT_DURATION.minutes)
                        .toLocalDateTime(timeZone)
                    // A time that HHmm cannot format gets an empty label.
                    val newTimeString = newTimeDate.HHmm ?: ""
                    val newSlot = UiTimeSlot(
                        newTimeString,
                        newTimeDate,
                        UiTimeSlotStatus.NotAvailable
                    )
                    day.timeSlotList.add(newSlot)
                }
        }
    }

    // Pads the last chunk with simulated, unavailable days so that it has as many days as the others.
    private fun List<UiDaySlot>.chunkedAddingFake(chunkSize: Int): List<List<UiDaySlot>> {
        val list = this.chunked(chunkSize)
        val lastChunk = list.lastOrNull()?.toMutableList()
            ?: return list
        // chunked never yields an empty chunk, so toAdd is between 0 and chunkSize-1. For 7 days
        // in chunks of 3, the last chunk has 1 day and toAdd is 2.
        val toAdd = chunkSize - (list.lastOrNull()?.size ?: 0)
        if(toAdd == 0) return list
        // All chunks except the last, which is rebuilt below.
        val newList = list.subList(0, list.size - 1)
        // If the last day has no slot with a dateTime, nothing is padded and the last chunk is
        // returned as it was.
        lastChunk.lastOrNull()
            ?.timeSlotList
            ?.lastOrNull()
            ?.dateTime
            ?.apply {
                val lastDateTime = this
                // Each simulated day follows the last real date and holds 15 slots 20 minutes
                // apart starting at 09:00, i.e. 09:00 to 13:40.
                for (day in 1..toAdd) {
                    var simulatedDate = lastDateTime.date
                        .plus(day, DateTimeUnit.DAY)
                        .atTime(9, 0)
                    val simulatedList = mutableListOf<UiTimeSlot>()
                    for (slot in 0 until FAKE_SLOT_COUNT) {
                        val newTimeString = simulatedDate.HHmm ?: ""
                        val uiSlot = UiTimeSlot(newTimeString, simulatedDate, UiTimeSlotStatus.NotAvailable)
                        simulatedList.add(uiSlot)
                        simulatedDate = simulatedDate.toInstant(timeZone)
                            .plus(DEFAULT_APPOINTMENT_DURATION.minutes)
                            .toLocalDateTime(timeZone)
                    }
                    // After the loop simulatedDate is 14:00 on the same simulated day, so day and
                    // month names still describe that day.
                    val dayName = resourceResolver.localizedDayOfWeek(simulatedDate.dayOfWeek.isoDayNumber)
                    val monthName =
                        resourceResolver.localizedMonth(simulatedDate.monthNumber, true)
                            .lowercase()

                    val dayInfo = UiDaySlot(
                        simulatedDate.year,
                        simulatedDate.monthNumber,
                        monthName,
                        simulatedDate.dayOfMonth,
                        simulatedDate.dayOfWeek.isoDayNumber,
                        dayName,
                        simulatedList
                    )
                    lastChunk.add(dayInfo)
                }
            }

        // Rebuilds the list as the untouched chunks followed by the padded last chunk.
        return newList + listOf(lastChunk)
    }

    /**
     * Like fetchAppointmentSlots, this needs a non-null contentId.
     */
    internal open suspend fun sendRequestForAppointmentSlot(
        request: RequestAppointmentDto
    ): HttpResult<ContentDto> =
        appointmentHttpService.requestAppointmentForSlot(requireNotNull(contentId), request)

    override suspend fun sendAppointmentRequest(
        requestTemplate: AppointmentRequestTemplate,
        selectedDateTime: Instant,
        notes: String?
    ): HttpResult<ContentDto> {
        require(requestTemplate is ForcedGenericDeadlineRequestTemplate)

        // Both the selection and each stored startAt are read in UTC, so the match compares UTC
        // wall-clock date and time. Stored slots whose startAt cannot be parsed are dropped. No
        // match throws "slot not available anymore".
        val localDateTime = selectedDateTime.toLocalDateTime(TimeZone.UTC)
        val slot = appointmentRepository
            .getAppointmentSlotsFromDbSync(requestTemplate.deadlineInfo.deadlineType)
            .mapNotNull { appointmentSlot ->
                appointmentSlot to (appointmentSlot.startAt.localDateTime(TimeZone.Companion.UTC) ?: return@mapNotNull null)
            }
            .firstOrNull {
                it.second.date == localDateTime.date && it.second.time == localDateTime.time
            }
            ?.first
            ?: throw Exception(Strings.error_slot_not_available_anymore)

        // The UTC local date-time of the slot is turned into an Instant by interpreting it in the
        // view model's timeZone, and that Instant is what the request carries.
        val slotDate: Instant? = slot.startAt.localDateTime(TimeZone.UTC)?.toInstant(timeZone)
        val slotId: String = slot.parentSlotId
        val dto = RequestAppointmentDto(
            slotId,
            requireNotNull(slotDate),
            notes
        )

        val result = sendRequestForAppointmentSlot(dto)
        // A 409 means the slot was taken meanwhile; it is reported through the generic error flow,
        // not the network one.
        if(result is HttpResult.Error.ClientError && result.statusCode == HttpStatusCode.Conflict.value){
            genericErrorFlow.tryEmit(
                UiGenericError(message = Strings.error_slot_not_available_anymore)
            )
            return result
        }

        // Every other error is emitted once to the network error flow and returned.
        if(result is HttpResult.Error){
            networkErrorFlow.tryEmit(result)
            return result
        }

        // Any result that is neither an error nor a success is passed back unchanged.
        if(result !is HttpResult.Success)
            return result

        val data = result.data

        // When the response points to another content, it is fetched from the patient endpoint if
        // a patient is set, otherwise from the general content endpoint.
        val secondContent = data.eventFromContentId?.let { contentId ->
            val patientId = patientId
            if (patientId != null) {
                patientHttpService
                    .getPatientContent(patientId, contentId)
                    .getOrFlowError(networkErrorFlow)
            } else {
                contentHttpService
                    .getContent(contentId)
                    .getOrFlowError(networkErrorFlow)
            }
        }
        // A missing second content and any DTO that dtoToDbo maps to null are dropped, and the
        // rest are persisted in one call.
        val contentList = listOfNotNull(data, secondContent)
            .mapNotNull(contentTransformations::dtoToDbo)
        contentRepository.persistContents(contentList)
        return result
    }

    companion object {
        /**
         * Koin qualifier for this view model, built from the name "GenericDeadline".
         */
        val QUALIFIER: StringQualifier = named(QUALIFIER_ID)
        private const val QUALIFIER_ID = "GenericDeadline"
        /**
         * In minutes; the fallback slot duration and the spacing of every simulated slot.
         */
        private const val DEFAULT_APPOINTMENT_DURATION = 20L
        /**
         * Number of simulated slots placed on each padding day.
         */
        private const val FAKE_SLOT_COUNT = 15
    }

}
