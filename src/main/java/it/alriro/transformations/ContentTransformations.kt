/*
 * Converts content and special messages between three layers: network DTOs are turned into
 * database rows, and database rows are turned into UI models for display. In the DTO-to-row
 * direction, attachments are split into their own rows keyed by content id. In the row-to-UI
 * direction, a content's attachments are rejoined by that id. The UI side works on
 * FilterableContent, which wraps logged-user, patient or prescription rows. Each wrapper kind is
 * sent to its own builder, and all builders share the injected time zone and resource resolver for
 * date text. Bookability is decided by clock, clinic time tables and JSON in extraInfo, and
 * prescription text is rendered through the private styled-string helpers at the end.
 */
package it.alriro.transformations

import it.alriro.database.ClinicTimeTable
import it.alriro.database.FilterableContent
import it.alriro.database.PrescriptionReasonEnum
import it.alriro.database.PrescriptionTypeEnum
import it.alriro.database.TypologyEnum
import it.alriro.db.Attachment
import it.alriro.db.Content
import it.alriro.db.LoggedUserContent
import it.alriro.db.PatientContent
import it.alriro.db.PrescriptionContent
import it.alriro.db.SpecialMessage
import it.alriro.i18n.Strings
import it.alriro.networking.dto.ContentDto
import it.alriro.networking.dto.SpecialMessageDto
import it.alriro.ui.StyledString
import it.alriro.ui.StyledString.Color
import it.alriro.ui.UiAppointmentInfo
import it.alriro.ui.UiAttachment
import it.alriro.ui.UiCertificateResponse
import it.alriro.ui.UiContent
import it.alriro.ui.UiContentGrouping
import it.alriro.ui.UiDrugResponse
import it.alriro.ui.UiGenericContent
import it.alriro.ui.UiRequestInfo
import it.alriro.ui.UiSpecialMessage
import it.alriro.ui.UiVisitResponse
import it.alriro.ui.styledStringBuilder
import it.alriro.utils.HHmm
import it.alriro.utils.ResourceResolver
import it.alriro.utils.ddMMyyyy
import it.alriro.utils.firstCharUppercase
import it.alriro.utils.fullDate
import it.alriro.utils.localDateTime
import it.alriro.utils.longValue
import it.alriro.utils.takeIfNotBlank
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlin.math.roundToLong
import kotlin.time.Duration.Companion.minutes

/**
 * Holds no mutable state: the JSON handler, the display time zone and the resolver are fixed at
 * construction, so a single instance can be reused for every conversion.
 */
class ContentTransformations(
    private val jsonHandler: Json,
    private val timeZone: TimeZone,
    private val resourceResolver: ResourceResolver,
) {
    /**
     * Typology codes that count as an accepted answer to a request; dboToUiRequestInfo only sets
     * isAccepted when the row's typology is one of these and a response content exists.
     */
    private val ACCEPTED_REQUEST_IDS = arrayOf(
        TypologyEnum.PRESCRIPTION.code,
        TypologyEnum.CERTIFICATE.code,
    )

    /**
     * Elements for which the single-item overload returns null are dropped, so the result can be
     * shorter than the input but keeps its order.
     */
    fun dtoToDbo(contentDtoList: List<ContentDto>): List<Content> {
        return contentDtoList
            .mapNotNull {
                dtoToDbo(it)
            }
    }

    /**
     * Returns null for a null DTO. Otherwise it copies fields one to one, with three exceptions.
     * date goes through getFixedContentDate. attachmentsCount prefers the DTO's own count, then
     * the attachment list size, then 0. extraInfo is serialized to a string and becomes null when
     * blank.
     */
    fun dtoToDbo(contentDto: ContentDto?): Content? {
        if (contentDto == null) return null
        return Content(
            id = contentDto.id,
            userId = contentDto.userId,
            patientGuid = contentDto.patientGuid,
            messageDate = contentDto.messageDate.longValue,
            updatedAt = contentDto.updatedAt.longValue,
            title = contentDto.title,
            message = contentDto.message,
            encodedMessage = contentDto.encodedMessage,
            isHtml = contentDto.isHtml,
            htmlContent = contentDto.htmlContent,
            date = getFixedContentDate(contentDto).longValue,
            read = contentDto.read,
            globalMessageId = contentDto.globalMessageId,
            linkToPrescription = contentDto.linkToPrescription,
            contentSummary = contentDto.contentSummary,
            archived = contentDto.archived,
            durationString = contentDto.duration,
            eventGuid = contentDto.eventGuid,
            typology = contentDto.typology.typology,
            subTypology = contentDto.subTypology,
            appointmentRequestId = contentDto.appointmentRequestId,
            eventFromContentId = contentDto.eventFromContentId,
            practitionerId = contentDto.practitionerId,
            attachmentsCount = contentDto.attachmentsCount ?: (contentDto.attachments?.size ?: 0).toLong(),
            extraInfo = contentDto.extraInfo?.toString()?.takeIfNotBlank(),
        )
    }

    /**
     * For appointments, the UTC wall-clock reading of dateAsString is reinterpreted as a
     * Europe/Rome wall-clock time. For example, a value ending 10:00Z is taken as 10:00 in Rome,
     * which is 09:00Z while Rome is at UTC+1. Every other typology uses the parsed instant
     * unchanged. Instant.parse throws on a malformed string, and that error is not caught here.
     */
    private fun getFixedContentDate(contentDto: ContentDto): Instant {
        return if (contentDto.typology.typology == TypologyEnum.APPOINTMENT.code) {
            Instant.parse(contentDto.dateAsString)
                .toLocalDateTime(TimeZone.UTC)
                .toInstant(TimeZone.of("Europe/Rome"))
        } else {
            Instant.parse(contentDto.dateAsString)
        }
    }

    /**
     * Flattens every content's attachments into one list. Contents with no attachment list add
     * nothing.
     */
    fun attachmentDtoToDbo(contentDtoList: List<ContentDto>): List<Attachment> {
        return contentDtoList
            .flatMap { attachmentDtoToDbo(it) }
    }

    /**
     * Each attachment row takes the owning content's id as contentId, which is the key
     * dboToGroupedUi later filters on. A null DTO or a null attachment list yields an empty list,
     * never null.
     */
    fun attachmentDtoToDbo(contentDto: ContentDto?): List<Attachment> {
        return contentDto
            ?.attachments
            ?.map {
                Attachment(
                    id = it.id,
                    contentId = contentDto.id,
                    fileName = it.remoteFileName,
                    remoteRelativeUrl = it.remoteRelativeUrl,
                )
            } ?: emptyList()
    }

    /**
     * Same null-dropping list mapping as the content overload, with one caller-supplied userId
     * stamped onto every row.
     */
    fun dtoToDbo(dtoList: List<SpecialMessageDto>, userId: String): List<SpecialMessage> {
        return dtoList
            .mapNotNull {
                dtoToDbo(it, userId)
            }
    }

    /**
     * The userId comes from the caller rather than the DTO. lastUpdate records the moment of
     * conversion, so converting the same DTO twice gives different lastUpdate values.
     */
    fun dtoToDbo(dto: SpecialMessageDto?, userId: String): SpecialMessage? {
        if (dto == null) return null
        return SpecialMessage(
            id = dto.id,
            title = dto.title,
            description = dto.description,
            publishingDate = dto.publishingDate.toEpochMilliseconds(),
            creationDate = dto.createdAt.toEpochMilliseconds(),
            updateDate = dto.updatedAt.toEpochMilliseconds(),
            readed = dto.read.longValue,
            userId = userId,
            lastUpdate = Clock.System.now().toEpochMilliseconds(),
        )
    }

    /**
     * Builds the grouped list shown to the user. Rows are sorted newest first, and a null row
     * sorts as date 0 and therefore last. Each row is converted with only its own attachments, and
     * rows the converters reject are dropped. Rows are then grouped by their formatted dateString,
     * with the first character of each header uppercased.
     */
    fun dboToGroupedUi(
        dboList: List<FilterableContent?>,
        attachmentsDbo: List<Attachment>,
        clinicTimeTable: List<ClinicTimeTable>,
    ): List<UiContentGrouping> {
        // groupBy keeps keys in order of first appearance, so the descending sort here is what
        // puts groups, and items within each group, newest first.
        return dboList
            .sortedByDescending { dbo -> dbo?.date ?: 0L }
            .mapNotNull { dbo ->
                val attachments = attachmentsDbo.filter { it.contentId == dbo?.id }
                dboToUi(dbo, attachments, clinicTimeTable)
            }
            .groupBy { it.dateString }
            .map { (key, values) -> UiContentGrouping(key.firstCharUppercase(), values) }
    }

    /**
     * Dispatches on the wrapper kind. Logged-user and patient rows need the clinic time table for
     * the bookability check. Prescription rows do not, since their generic fallback always sets
     * isBookable to false.
     */
    fun dboToUi(
        dbo: FilterableContent?,
        attachmentsDbo: List<Attachment>,
        clinicTimeTable: List<ClinicTimeTable>,
    ): UiContent? {
        return when (dbo) {
            null -> null
            is FilterableContent.LoggedUser -> dbo.content.let { userContentDboToUi(it, attachmentsDbo, clinicTimeTable) }
            is FilterableContent.Patient -> dbo.content.let { patientContentDboToUi(it, attachmentsDbo, clinicTimeTable) }
            is FilterableContent.Prescription -> dbo.content.let { dboToUi(it, attachmentsDbo) }
        }
    }

    /**
     * Returns null for a null row. The displayed date and time come from messageDate, while the
     * bookability check uses date, so the two can differ.
     */
    fun userContentDboToUi(
        dbo: LoggedUserContent?,
        attachmentsDbo: List<Attachment>,
        clinicTimeTable: List<ClinicTimeTable>,
    ): UiGenericContent? {
        if (dbo == null) return null
        val date = dbo.messageDate.localDateTime(timeZone)
        // The body text takes htmlContent only when it is non-blank and isHtml is exactly true.
        // Otherwise it falls back to message, then to contentSummary.
        return UiGenericContent(
            id = dbo.id,
            title = dbo.title.orEmpty(),
            content = (dbo.htmlContent
                ?.takeIfNotBlank()
                ?.takeIf { dbo.isHtml == true }
                ?: dbo.message
                ?: dbo.contentSummary).styledStringBuilder,
            summary = dbo.contentSummary.orEmpty(),
            isHtml = dbo.isHtml ?: false,
            dateString = date?.fullDate(resourceResolver).orEmpty(),
            timeString = date?.HHmm,
            typology = TypologyEnum.fromCode(dbo.typology),
            attachments = attachmentsDbo.mapNotNull { attachmentDboToUi(it) },
            isRead = dbo.read ?: false,
            isArchived = dbo.archived ?: false,
            isBookable = isBookable(
                TypologyEnum.fromCode(dbo.typology),
                dbo.eventGuid,
                dbo.date,
                dbo.extraInfo,
                clinicTimeTable
            ),
        )
    }

    /**
     * For appointment typologies, the whole item is built from the appointment columns rather than
     * the content's own title, message and dates. Any other typology becomes generic content, with
     * any linked appointment attached through dboToUiAppointmentInfo.
     */
    fun patientContentDboToUi(
        dbo: PatientContent?,
        attachmentsDbo: List<Attachment>,
        clinicTimeTable: List<ClinicTimeTable>,
    ): UiContent? {
        if (dbo == null) return null
        val date = dbo.messageDate.localDateTime(timeZone)
        val typology = TypologyEnum.fromCode(dbo.typology)
        // This Accepted construction mirrors the APPOINTMENT branch of dboToUiAppointmentInfo
        // field for field, so a change to one must be copied to the other. The end time adds
        // appointmentDuration, parsed as a decimal number of minutes and rounded. For example,
        // "29.6" adds 30 minutes. A missing or non-numeric duration adds nothing, so end equals
        // begin, and a null appointmentDate makes both 0.
        return if (typology.isAppointment) {
            UiAppointmentInfo.Accepted(
                id = dbo.id,
                appointmentId = dbo.appointmentId.orEmpty(),
                title = dbo.appointmentTitle.orEmpty(),
                content = dbo.appointmentMessage.styledStringBuilder,
                summary = dbo.appointmentSummary.orEmpty(),
                dateString = dbo.appointmentCreationDate?.localDateTime(timeZone)?.fullDate(resourceResolver).orEmpty(),
                timeString = dbo.appointmentCreationDate?.localDateTime(timeZone)?.HHmm.orEmpty(),
                isRead = dbo.appointmentRead ?: false,
                isArchived = dbo.appointmentArchived ?: false,
                appointmentBeginFromEpoch = dbo.appointmentDate?.localDateTime(timeZone)
                    ?.toInstant(timeZone)
                    ?.toEpochMilliseconds() ?: 0L,
                appointmentEndFromEpoch = dbo.appointmentDate?.localDateTime(timeZone)
                    ?.toInstant(timeZone)
                    ?.plus(
                        (dbo.appointmentDuration?.toDoubleOrNull()?.roundToLong() ?: 0L).minutes
                    )?.toEpochMilliseconds() ?: 0L,
                appointmentDateTimeShort = dbo.appointmentDate?.localDateTime(timeZone)
                    ?.let { it.ddMMyyyy + " - " + it.HHmm }
                    .orEmpty(),
                appointmentDateTimeExtended = dbo.appointmentDate?.localDateTime(timeZone)?.fullDate(resourceResolver).orEmpty(),
            )
        } else {
            // Uses the same body-text fallback chain as userContentDboToUi. The only extra here is
            // appointmentInfo, which stays null unless the row carries an appointment id of a
            // recognised typology.
            UiGenericContent(
                id = dbo.id,
                title = dbo.title.orEmpty(),
                content = (dbo.htmlContent
                    ?.takeIfNotBlank()
                    ?.takeIf { dbo.isHtml == true }
                    ?: dbo.message
                    ?: dbo.contentSummary).styledStringBuilder,
                summary = dbo.contentSummary.orEmpty(),
                isHtml = dbo.isHtml ?: false,
                dateString = date?.fullDate(resourceResolver).orEmpty(),
                timeString = date?.HHmm,
                typology = TypologyEnum.fromCode(dbo.typology),
                attachments = attachmentsDbo.mapNotNull { attachmentDboToUi(it) },
                isRead = dbo.read ?: false,
                isArchived = dbo.archived ?: false,
                isBookable = isBookable(
                    TypologyEnum.fromCode(dbo.typology),
                    dbo.eventGuid,
                    dbo.date,
                    dbo.extraInfo,
                    clinicTimeTable
                ),
                appointmentInfo = dboToUiAppointmentInfo(dbo, timeZone, resourceResolver)
            )
        }
    }

    /**
     * The checks run in order, and the first failing one returns false. A non-blank eventGuid
     * always blocks booking. The typology must itself be bookable. Both deadline typologies need a
     * date that is not in the past and at least one clinic time-table entry with slots. A generic
     * deadline needs extraInfo to hold a JSON object with a "deadline_type" key. Any bookable
     * typology not named in these checks returns true once the first two pass.
     */
    private fun isBookable(
        typology: TypologyEnum,
        eventGuid: String?,
        dateMs: Long?,
        extraInfo: String?,
        clinicTimeTable: List<ClinicTimeTable>,
    ): Boolean {
        if (eventGuid.isNullOrBlank().not()) return false
        if (typology.isBookable.not()) return false
        if (typology == TypologyEnum.HEALTH_BALANCE_DEADLINE || typology == TypologyEnum.VACCINATION_DEADLINE) {
            // A null or non-positive date, or a failed conversion, counts as not bookable. A date
            // exactly equal to now still counts as future because the comparison is >=.
            val isInFuture = (dateMs?.takeIf { it > 0 } ?: return false)
                .localDateTime(timeZone)
                ?.toInstant(timeZone)
                ?.let { it >= Clock.System.now() }
                ?: return false
            if (isInFuture.not()) {
                return false
            }
        }
        if (typology == TypologyEnum.HEALTH_BALANCE_DEADLINE || typology == TypologyEnum.VACCINATION_DEADLINE) {
            // Entries whose slots are null or empty do not count. For example, three time-table
            // entries that all have empty slots make a health-balance deadline unbookable even
            // when its date is in the future.
            val hasSlots = if (clinicTimeTable.isEmpty()) false else clinicTimeTable.any { it.slots.isNullOrEmpty().not() }
            if (hasSlots.not()) {
                return false
            }
        }
        if (typology == TypologyEnum.GENERIC_DEADLINE) {
            val isGeneric = if (extraInfo.isNullOrBlank()) {
                false
            } else {
                // Blank extraInfo, malformed JSON, or JSON that is not an object all end as false,
                // because runCatching turns the decode error into null.
                runCatching {
                    jsonHandler.decodeFromString<JsonObject>(extraInfo)
                }.getOrNull()
                    ?.containsKey("deadline_type")
                    ?: false
            }
            if (isGeneric.not()) {
                return false
            }
        }
        return true
    }

    /**
     * The timeZone and resourceResolver parameters shadow the class fields of the same names, and
     * the callers shown pass the class's own values. Returns null when the row is null, has no
     * appointment id, or has an appointment typology other than appointment or
     * appointment-cancelled.
     */
    fun dboToUiAppointmentInfo(dbo: PatientContent?, timeZone: TimeZone, resourceResolver: ResourceResolver): UiAppointmentInfo? {
        if (dbo?.appointmentId == null) return null
        return when (dbo.appointmentTypology) {
            TypologyEnum.APPOINTMENT.code -> UiAppointmentInfo.Accepted(
                id = dbo.id,
                appointmentId = dbo.appointmentId.orEmpty(),
                title = dbo.appointmentTitle.orEmpty(),
                content = dbo.appointmentMessage.styledStringBuilder,
                summary = dbo.appointmentSummary.orEmpty(),
                dateString = dbo.appointmentCreationDate?.localDateTime(timeZone)?.fullDate(resourceResolver).orEmpty(),
                timeString = dbo.appointmentCreationDate?.localDateTime(timeZone)?.HHmm.orEmpty(),
                isRead = dbo.appointmentRead ?: false,
                isArchived = dbo.appointmentArchived ?: false,
                appointmentBeginFromEpoch = dbo.appointmentDate?.localDateTime(timeZone)
                    ?.toInstant(timeZone)
                    ?.toEpochMilliseconds() ?: 0L,
                appointmentEndFromEpoch = dbo.appointmentDate?.localDateTime(timeZone)
                    ?.toInstant(timeZone)
                    ?.plus(
                        (dbo.appointmentDuration?.toDoubleOrNull()?.roundToLong() ?: 0L).minutes
                    )?.toEpochMilliseconds() ?: 0L,
                appointmentDateTimeShort = dbo.appointmentDate?.localDateTime(timeZone)
                    ?.let { it.ddMMyyyy + " - " + it.HHmm }
                    .orEmpty(),
                appointmentDateTimeExtended = dbo.appointmentDate?.localDateTime(timeZone)?.fullDate(resourceResolver).orEmpty()
            )
            // The cancelled variant carries only the descriptive fields, with no begin, end or
            // formatted appointment dates.
            TypologyEnum.APPOINTMENT_CANCELED.code -> UiAppointmentInfo.Cancelled(
                id = dbo.id,
                appointmentId = dbo.appointmentId.orEmpty(),
                title = dbo.appointmentTitle.orEmpty(),
                content = dbo.appointmentMessage.styledStringBuilder,
                summary = dbo.appointmentSummary.orEmpty(),
                dateString = dbo.appointmentCreationDate?.localDateTime(timeZone)?.fullDate(resourceResolver).orEmpty(),
                timeString = dbo.appointmentCreationDate?.localDateTime(timeZone)?.HHmm.orEmpty(),
                isRead = dbo.appointmentRead ?: false,
                isArchived = dbo.appointmentArchived ?: false,
            )
            else -> null
        }
    }

    /**
     * Returns null when there is no non-blank prescriptionId. A request whose contentId is null
     * has no response yet, so hasResponse and isAccepted are both false. When contentId is null,
     * id becomes an empty string.
     */
    fun dboToUiRequestInfo(dbo: PrescriptionContent?, timeZone: TimeZone, resourceResolver: ResourceResolver): UiRequestInfo? {
        if (dbo == null || dbo.prescriptionId.isNullOrBlank()) return null
        val date = dbo.mainDate?.localDateTime(timeZone)
        val isContentPresent = dbo.contentId != null
        return UiRequestInfo(
            id = dbo.contentId.orEmpty(),
            title = dbo.title.orEmpty(),
            content = dbo.message.styledStringBuilder,
            summary = dbo.contentSummary.orEmpty(),
            isRead = dbo.read ?: false,
            isArchived = dbo.archived ?: false,
            dateString = date?.fullDate(resourceResolver).orEmpty(),
            timeString = date?.HHmm.orEmpty(),
            typology = TypologyEnum.PRESCRIPTION,
            requestId = dbo.prescriptionId.orEmpty(),
            requestType = dbo.prescriptionType ?: PrescriptionTypeEnum.UNKNOWN,
            hasResponse = isContentPresent,
            isAccepted = isContentPresent && ACCEPTED_REQUEST_IDS.contains(dbo.typology)
        )
    }

    /**
     * Returns null for a null row. Drug, visit and certificate rows each get a typed response
     * whose body text is built by the matching craft helper. Name and title use description and
     * fall back to title.
     */
    fun dboToUi(dbo: PrescriptionContent?, attachmentsDbo: List<Attachment>): UiContent? {
        if (dbo == null) return null
        val date = dbo.mainDate.localDateTime(timeZone)
        val attachments = attachmentsDbo.mapNotNull { attachmentDboToUi(it) }
        // A row with no prescription type, or a type other than drug, visit or certificate, is
        // shown as generic content.
        return when (dbo.prescriptionType) {
            null -> dboToUiGenericContent(dbo, attachmentsDbo)
            PrescriptionTypeEnum.DRUG -> UiDrugResponse(
                id = dbo.id,
                prescriptionId = dbo.prescriptionId.orEmpty(),
                title = dbo.description ?: dbo.title.orEmpty(),
                content = craftDrugResponseContent(
                    name = dbo.description ?: dbo.title.orEmpty(),
                    packagesNumber = dbo.packagesNumber?.toInt() ?: 0,
                    reason = dbo.reason ?: PrescriptionReasonEnum.NOT_SELECTED,
                    details = dbo.detail
                ),
                summary = dbo.contentSummary.orEmpty(),
                isRead = dbo.read ?: false,
                isArchived = dbo.archived ?: false,
                dateString = date?.fullDate(resourceResolver).orEmpty(),
                timeString = date?.HHmm,
                attachments = attachments,
                requestInfo = dboToUiRequestInfo(dbo, timeZone, resourceResolver),
                name = dbo.description ?: dbo.title.orEmpty(),
                prescriptionCode = dbo.prescriptionCode.orEmpty(),
                packagesNumber = dbo.packagesNumber?.toInt() ?: 0,
                reason = dbo.reason ?: PrescriptionReasonEnum.NOT_SELECTED,
                details = dbo.detail
            )
            PrescriptionTypeEnum.VISIT -> UiVisitResponse(
                id = dbo.id,
                prescriptionId = dbo.prescriptionId.orEmpty(),
                title = dbo.description ?: dbo.title.orEmpty(),
                content = craftContentFromVisitResponse(
                    name = dbo.description ?: dbo.title.orEmpty(),
                    details = dbo.detail.orEmpty(),
                ),
                summary = dbo.contentSummary.orEmpty(),
                isRead = dbo.read ?: false,
                isArchived = dbo.archived ?: false,
                dateString = date?.fullDate(resourceResolver).orEmpty(),
                timeString = date?.HHmm,
                attachments = attachments,
                requestInfo = dboToUiRequestInfo(dbo, timeZone, resourceResolver),
                name = dbo.description ?: dbo.title.orEmpty(),
                details = dbo.detail.orEmpty(),
                prescriptionCode = dbo.prescriptionCode.orEmpty()
            )
            // Certificates whose stored form responses contain at least one non-null value are
            // shown as custom. Their body lists only the answered entries, while formResponse
            // keeps every decoded entry, including unanswered ones.
            PrescriptionTypeEnum.CERTIFICATE -> UiCertificateResponse(
                id = dbo.id,
                prescriptionId = dbo.prescriptionId.orEmpty(),
                title = dbo.description ?: dbo.title.orEmpty(),
                content = craftContentFromCertificateResponse(
                    isCustom = dbo.formResponseBlobbed?.run {
                        // The blob is decoded up to four times for one row, and none of these
                        // decodes is wrapped in runCatching. A malformed blob therefore makes
                        // decodeFromString throw out of dboToUi instead of falling back to the
                        // base certificate text.
                        jsonHandler.decodeFromString<List<UiCertificateResponse.UiFormResponse>?>(this)
                            .orEmpty()
                            .any { it.value != null }
                    } ?: false,
                    name = dbo.description ?: dbo.title.orEmpty(),
                    details = dbo.detail.orEmpty(),
                    validFormResponses = dbo.formResponseBlobbed
                        ?.run {
                            jsonHandler.decodeFromString<List<UiCertificateResponse.UiFormResponse>?>(this)
                                .orEmpty()
                                .filter { it.value != null }
                        }
                        .orEmpty()
                ),
                summary = dbo.contentSummary.orEmpty(),
                isRead = dbo.read ?: false,
                isArchived = dbo.archived ?: false,
                dateString = date?.fullDate(resourceResolver).orEmpty(),
                timeString = date?.HHmm,
                attachments = attachments,
                requestInfo = dboToUiRequestInfo(dbo, timeZone, resourceResolver),
                name = dbo.description ?: dbo.title.orEmpty(),
                details = dbo.detail.orEmpty(),
                certificateType = dbo.certificateType,
                certificateDescription = dbo.description,
                isCustom = dbo.formResponseBlobbed?.run {
                    jsonHandler.decodeFromString<List<UiCertificateResponse.UiFormResponse>?>(this)
                        .orEmpty()
                        .any { it.value != null }
                } ?: false,
                formResponse = dbo.formResponseBlobbed
                    ?.run {
                        jsonHandler.decodeFromString<List<UiCertificateResponse.UiFormResponse>?>(this)
                            .orEmpty()
                    }
                    .orEmpty()
            )
            else -> dboToUiGenericContent(dbo, attachmentsDbo)
        }
    }

    /**
     * Used for prescription rows without a typed response. Unlike the other generic builders, it
     * wraps contentSummary with orEmpty, so the body text is never null, and isBookable is always
     * false.
     */
    fun dboToUiGenericContent(dbo: PrescriptionContent?, attachmentsDbo: List<Attachment>): UiGenericContent? {
        if (dbo == null) return null
        val date = dbo.mainDate.localDateTime(timeZone)
        val attachments = attachmentsDbo.mapNotNull { attachmentDboToUi(it) }
        return UiGenericContent(
            id = dbo.id,
            title = dbo.title.orEmpty(),
            content = (dbo.htmlContent
                ?.takeIfNotBlank()
                ?.takeIf { dbo.isHtml == true }
                ?: dbo.message
                ?: dbo.contentSummary.orEmpty()).styledStringBuilder,
            summary = dbo.contentSummary.orEmpty(),
            isHtml = dbo.isHtml ?: false,
            dateString = date?.fullDate(resourceResolver).orEmpty(),
            timeString = date?.HHmm,
            typology = TypologyEnum.fromCode(dbo.typology),
            attachments = attachments,
            isRead = dbo.read ?: false,
            isArchived = dbo.archived ?: false,
            isBookable = false,
            requestInfo = dboToUiRequestInfo(dbo, timeZone, resourceResolver)
        )
    }

    /**
     * Maps a stored attachment to its UI form, and returns null only when the row itself is null.
     */
    fun attachmentDboToUi(dbo: Attachment?): UiAttachment? {
        return dbo?.let {
            UiAttachment(
                contentId = it.contentId,
                attachmentId = it.id,
                remoteFileName = it.fileName,
                remoteRelativeUrl = it.remoteRelativeUrl,
            )
        }
    }

    /**
     * Converts special messages in order, dropping any the single-item overload returns null for.
     */
    fun dboToUi(dboList: List<SpecialMessage>): List<UiSpecialMessage> {
        return dboList
            .mapNotNull {
                dboToUi(it)
            }
    }

    fun dboToUi(dbo: SpecialMessage?): UiSpecialMessage? {
        if (dbo == null) return null
        // The read flag is true only when readed is exactly 1. Any other stored number, such as 0
        // or 2, shows as unread.
        return UiSpecialMessage(
            id = dbo.id,
            title = dbo.title,
            messageDescription = dbo.description,
            publishingDate = dbo.publishingDate
                .localDateTime(
                    timeZone = timeZone,
                )
                .fullDate(
                    resourceResolver = resourceResolver,
                ),
            read = dbo.readed == 1L,
        )
    }

    /**
     * These three wrappers drop null rows so that dboToGroupedUi receives only real content, each
     * tagged with the kind that selects its converter in dboToUi.
     */
    fun loggedUserDboToFilterableDbo(dboList: List<LoggedUserContent?>): List<FilterableContent> = dboList
        .mapNotNull {
            it?.let(FilterableContent::LoggedUser)
        }

    fun patientDboToFilterableDbo(dboList: List<PatientContent?>): List<FilterableContent> = dboList
        .mapNotNull {
            it?.let(FilterableContent::Patient)
        }

    fun prescriptionDboToFilterableDbo(dboList: List<PrescriptionContent?>): List<FilterableContent> = dboList
        .mapNotNull {
            it?.let(FilterableContent::Prescription)
        }

    /**
     * Produces the sections drug name, packages number and reason, each written as a bold
     * accent-coloured label, then the value, then a blank line. A missing package count shows as
     * "0", a missing reason uses NOT_SELECTED, and the detail section is present only when details
     * has non-whitespace text.
     */
    private fun craftDrugResponseContent(
        name: String,
        packagesNumber: Int,
        reason: PrescriptionReasonEnum,
        details: String?,
    ): StyledString.Builder {
        return styledStringBuilder {
            bold { color(Color.TextPrimaryAccent) { title(Strings.drug_name) } }
            append(name)
            spacing()

            bold { color(Color.TextPrimaryAccent) { title(Strings.packages_number) } }
            append(packagesNumber.toString())
            spacing()

            bold { color(Color.TextPrimaryAccent) { title(Strings.reason) } }
            append(reason.visibleName)
            spacing()

            if (details.isNullOrBlank().not()) {
                bold { color(Color.TextPrimaryAccent) { title(Strings.detail) } }
                append(details.orEmpty())
                spacing()
            }
        }
    }

    /**
     * A visit response always shows the visit or exam name. It adds a detail section only when
     * details is not blank.
     */
    private fun craftContentFromVisitResponse(
        name: String,
        details: String,
    ): StyledString.Builder {
        return styledStringBuilder {
            bold { color(Color.TextPrimaryAccent) { title(Strings.visit_or_exam) } }
            append(name)
            spacing()

            if (details.isBlank().not()) {
                bold { color(Color.TextPrimaryAccent) { title(Strings.detail) } }
                append(details)
                spacing()
            }
        }
    }

    /**
     * Custom form answers replace the fixed name-and-detail layout entirely, so a custom
     * certificate never shows its name in the body text.
     */
    private fun craftContentFromCertificateResponse(
        isCustom: Boolean,
        name: String,
        details: String,
        validFormResponses: List<UiCertificateResponse.UiFormResponse>,
    ): StyledString.Builder {
        return if (isCustom) {
            craftContentFromCustomCertificateResponse(validFormResponses)
        } else {
            craftContentFromBaseCertificateResponse(name, details)
        }
    }

    /**
     * Has the same shape as the visit text, but the label is the certificate string with its first
     * character uppercased.
     */
    private fun craftContentFromBaseCertificateResponse(
        name: String,
        details: String,
    ): StyledString.Builder {
        return styledStringBuilder {
            bold { color(Color.TextPrimaryAccent) { title(Strings.certificate.firstCharUppercase()) } }
            append(name)
            spacing()

            if (details.isBlank().not()) {
                bold { color(Color.TextPrimaryAccent) { title(Strings.detail) } }
                append(details)
                spacing()
            }
        }
    }

    /**
     * Writes one labelled section per form response, in list order. Callers pass only entries with
     * a non-null value.
     */
    private fun craftContentFromCustomCertificateResponse(
        formResponse: List<UiCertificateResponse.UiFormResponse>,
    ): StyledString.Builder {
        return styledStringBuilder {
            formResponse.forEach {
                bold { color(Color.TextPrimaryAccent) { title(it.label) } }
                append(it.value)
                spacing()
            }
        }
    }

    /**
     * Appends the label followed by ": ". The caller's bold and colour wrapping therefore covers
     * the separator as well.
     */
    private fun StyledString.Builder.title(title: String) {
        append(title)
        append(": ")
    }

    /**
     * Two newlines by default, which leaves one empty line between sections. A trailing break is
     * also left after the last section.
     */
    private fun StyledString.Builder.spacing(newlines: Int = 2) {
        repeat(newlines) {
            append("\n")
        }
    }
}
