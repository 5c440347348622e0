package it.alriro.db

/**
 * Only Id and TypologyCategory are non-null; every other column may be absent. The
 * Appointment-prefixed fields mirror the content fields for a linked appointment and can all be
 * null together when AppointmentId is null. Dates are Long values with no unit fixed here.
 */
data class PatientContent(
    val Id: String,
    val UserId: String?,
    val PatientGuid: String?,
    val MessageDate: Long?,
    val UpdatedAt: Long?,
    val Title: String?,
    val Message: String?,
    val EncodedMessage: String?,
    val IsHtml: Boolean?,
    val HtmlContent: String?,
    val Date: Long?,
    val Read: Boolean?,
    val GlobalMessageId: String?,
    val LinkToPrescription: String?,
    val ContentSummary: String?,
    val Archived: Boolean?,
    val DurationString: String?,
    val EventGuid: String?,
    val Typology: String?,
    val SubTypology: String?,
    val AppointmentRequestId: String?,
    val EventFromContentId: String?,
    val PractitionerId: String?,
    val AttachmentsCount: Long?,
    val ExtraInfo: String?,
    val TypologyCategory: String,
    val AppointmentId: String?,
    val AppointmentCreationDate: Long?,
    val AppointmentDate: Long?,
    val AppointmentTitle: String?,
    val AppointmentMessage: String?,
    val AppointmentSummary: String?,
    val AppointmentRead: Boolean?,
    val AppointmentArchived: Boolean?,
    val AppointmentTypology: String?,
    val AppointmentSubTypology: String?,
    val AppointmentDuration: String?
)
