package it.alriro.viewmodel

import it.alriro.database.Identifier
import it.alriro.database.TypologyEnum
import it.alriro.db.LoggedUserContent
import it.alriro.networking.HttpResult
import it.alriro.repository.ContentRepository
import it.alriro.repository.PatientRepository
import it.alriro.ui.UiGenericError
import it.alriro.ui.calendar.UiGroupedDaySlot
import it.alriro.utils.ResourceResolver
import it.alriro.utils.firstCharUppercase
import it.alriro.utils.ddMMyyyy
import it.alriro.utils.HHmm
import it.alriro.utils.localDate
import it.alriro.utils.takeIfNotBlank
import it.alriro.viewmodel.support.AppointmentRequestTemplate
import it.alriro.viewmodel.support.AppointmentType
import it.alriro.viewmodel.support.ForcedAppointmentRequestTemplate
import it.alriro.viewmodel.support.FreeAppointmentRequestTemplate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class GenericAppointmentCalendarViewModel(
    protected val patientId: Identifier?,
    protected val contentId: String?,
    protected val contentRepository: ContentRepository,
    protected val patientRepository: PatientRepository
) : ViewModel(), KoinComponent {

    protected val resourceResolver: ResourceResolver by inject()
    protected val timeZone: TimeZone by inject()
    protected val jsonHandler: Json by inject()

    var currentPage = 0
        set(value) {
            field = value
            // The listener is invoked on every assignment, even when the value is unchanged.
            onCurrentPageChangedListener(value)
        }

    var onCurrentPageChangedListener: (Int) -> Unit = {}

    internal val uiGroupedDaySlots: MutableList<UiGroupedDaySlot> = mutableListOf()

    enum class LoadingState {
        Idle,
        Loading,
        Loaded
    }

    var onDataLoaded: (List<UiGroupedDaySlot>) -> Unit = {}
        set(listener) {
            field = listener

            // If something is already available, just run onDataLoaded
            if (loadingStateFlow.value == LoadingState.Loaded) {
                onDataLoaded(uiGroupedDaySlots)
            }
        }

    private val loadingStateFlow: MutableStateFlow<LoadingState> =
        MutableStateFlow(LoadingState.Idle)
    val loadingState = loadingStateFlow.asStateFlow()

    /**
     * A null or blank contentId falls back to a flow that only emits null.
     */
    private val contentFlow = if (contentId?.takeIfNotBlank() != null) {
        contentRepository.getContentByIdFromDb(contentId)
    } else {
        null
    } ?: MutableStateFlow(null)

    private val currentTemplateFlow = MutableStateFlow<AppointmentRequestTemplate?>(null)
    val currentTemplate = currentTemplateFlow.asStateFlow()

    /**
     * True only when a later day group exists, e.g. 3 groups and currentPage 1 gives true,
     * currentPage 2 gives false; with no groups it is always false.
     */
    val hasNextPage: Boolean
        get() = currentPage < uiGroupedDaySlots.size - 1

    val hasPreviousPage: Boolean
        get() = currentPage > 0

    fun fetchData() {
        viewModelScope.launch(Dispatchers.IO) {
            loadingStateFlow.value = LoadingState.Loading

            // Slots are collected locally and replace the shared list on Main once the fetch ends.
            val fetchedSlots = mutableListOf<UiGroupedDaySlot>()
            try {
                // Waits for prepareJob so currentTemplate is set before fetching; if preparation
                // failed or found no content, the template stays null and the list stays empty.
                prepareJob.join()
                currentTemplate.value?.also { template ->
                    fetchedSlots.addAll(fetchDataInBackground(template))
                }
            } catch (e: Throwable) {
                genericErrorFlow.tryEmit(UiGenericError(e))
            } finally {
                // onDataLoaded runs on Main even after a failure, with whatever slots were
                // collected (possibly none). The state flips to Loaded first, on Main too, so a
                // page that sets its listener after this call still gets the slots.
                withContext(Dispatchers.Main) {
                    uiGroupedDaySlots.clear()
                    uiGroupedDaySlots.addAll(fetchedSlots)
                    loadingStateFlow.value = LoadingState.Loaded
                    onDataLoaded(uiGroupedDaySlots)
                }
            }
        }
    }

    /**
     * Declared after fetchData but initialized during construction, so it starts as soon as the
     * view model exists; fetchData only runs later, when prepareJob is already assigned.
     */
    private val prepareJob = viewModelScope.launch(Dispatchers.IO) {
        try {
            val template = loadTemplateFromContentId(contentId) ?: return@launch
            currentTemplateFlow.value = template
        } catch (e: Throwable) {
            genericErrorFlow.tryEmit(UiGenericError(e))
        }
    }

    private suspend fun loadTemplateFromContentId(contentId: String?): AppointmentRequestTemplate? {
        // Only a null contentId yields the free template; a blank one is looked up as content and
        // may yield no template.
        if (contentId == null) {
            return loadFreeTemplate()
        }

        // Takes only the first emission from the database flow; later changes to the content are
        // not observed here.
        val content = contentRepository.getContentByIdFromDb(contentId).firstOrNull()

        return if (content != null) {
            // The lookup identifier uses an empty first part and only the content's patientGuid,
            // or an empty string when absent.
            val patientIdentifier = patientRepository.getFullPatientIdentifier(
                Identifier(
                    "",
                    content.patientGuid ?: ""
                )
            )
            loadTemplateFromContent(content, patientIdentifier)
        } else {
            null
        }
    }

    private fun loadFreeTemplate(): AppointmentRequestTemplate {
        return FreeAppointmentRequestTemplate(
            AppointmentType.Generic,
            patientId?.id,
            timeZone
        )
    }

    protected open suspend fun loadTemplateFromContent(
        content: LoggedUserContent,
        patientId: Identifier?
    ): AppointmentRequestTemplate {
        // Any missing or unrecognized typology or slot type falls back to AppointmentType.Generic.
        val appointmentType = content.typology
            ?.let { TypologyEnum.fromCode(it) }
            ?.slotType
            ?.let {
                AppointmentType.getBySlotType(it)
            } ?: AppointmentType.Generic

        return ForcedAppointmentRequestTemplate(
            appointmentType,
            content.date.localDate(timeZone)
                ?: Clock.System.now().toLocalDateTime(timeZone).date.plus(30, DateTimeUnit.DAY),
            content.durationString?.toDoubleOrNull()?.toLong() ?: DEFAULT_APPOINTMENT_DURATION,
            content.id,
            patientId?.id
        )
    }

    /**
     * Subclasses have to specify how to fetch data
     */
    abstract suspend fun fetchDataInBackground(template: AppointmentRequestTemplate): List<UiGroupedDaySlot>

    companion object {
        private const val DEFAULT_APPOINTMENT_DURATION = 10L
    }

    fun getDayGroup(dayIndex: Int): UiGroupedDaySlot? {
        return uiGroupedDaySlots.getOrNull(dayIndex)
    }

    internal abstract suspend fun sendAppointmentRequest(
        requestTemplate: AppointmentRequestTemplate,
        selectedDateTime: Instant,
        notes: String?
    ): HttpResult<*>

    /**
     * Parse a date time in the format returned by the SH in the body.
     * @param dateTime String nullable to make parsings easier.
     * @return The appointment date time or null if dateTime is blank or is not parseable by
     * [LocalDateTime.parse].
     */
    private fun parseDateTime(dateTime: String?): LocalDateTime? {
        return if (dateTime != null) {
            // Any parse failure yields null instead of an exception, so callers treat bad input
            // like a missing value.
            runCatching { LocalDateTime.parse(dateTime) }.getOrNull()
        } else {
            null
        }
    }

    /**
     * Converts a datetime in the format returned by the SH in the body to a human readable datetime
     * @param value String nullable to make parsings easier.
     * @return The formatted date time string or an empty string if value is blank or is not
     * parseable by [LocalDateTime.parse].
     */
    fun formatDateTime(value: String?): String {
        val parsedDateTime = parseDateTime(value)
        return if (parsedDateTime != null) {
            // The day name is lowercased then capitalized, e.g. "MONDAY" becomes "Monday".
            val day = resourceResolver.localizedDayOfWeek(parsedDateTime.date.dayOfWeek.isoDayNumber)
                .lowercase()
                .firstCharUppercase()
            val date = parsedDateTime.ddMMyyyy
            val time = parsedDateTime.HHmm

            "$day $date - $time"
        } else {
            ""
        }
    }

    /**
     * Send an appointment request to the SH
     * @param selectedDateTime the selected date & time in the format returned by the SH.
     * @param notes note to be added to the appointment.
     * @param onSuccess Block sent in the main dispatcher to notify the requester of a successful request.
     */
    fun sendAppointmentRequest(
        selectedDateTime: String?,
        notes: String?,
        onSuccess: () -> Unit
    ) {
        // The selected string is parsed as a local date-time and converted as UTC, not with the
        // injected timeZone; an unparseable or null value returns silently without launching
        // anything.
        val dateTime = parseDateTime(selectedDateTime)?.toInstant(TimeZone.UTC) ?: return
        // If prepareJob has not finished or produced no template, the request is dropped without
        // any callback or error.
        val template = currentTemplate.value ?: return

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val result = sendAppointmentRequest(template, dateTime, notes)

                // Non-success results are ignored here; only thrown exceptions are reported
                // through genericErrorFlow.
                if (result is HttpResult.Success<*>) {
                    withContext(Dispatchers.Main) {
                        onSuccess()
                    }
                }
            } catch (e: Throwable) {
                genericErrorFlow.tryEmit(UiGenericError(e))
            }
        }
    }
}
