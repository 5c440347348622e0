package it.alriro.db

/**
 * Only Id, EventFromContentId and TypologyCategory are non-null, so a row must carry all three to
 * be built. Every other column may be absent. Equality and hashing compare all fields.
 */
data class AppointmentFromRequest(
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
    val EventFromContentId: String,
    val PractitionerId: String?,
    val AttachmentsCount: Long?,
    val ExtraInfo: String?,
    val TypologyCategory: String
)
