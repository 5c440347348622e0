package it.alriro.db

/**
 * Only Id and TypologyCategory are non-null, so every other field may be absent and readers must
 * handle null. As a data class, equality and hashCode cover all fields, so two rows with the same
 * Id but a differing timestamp or Read flag compare unequal. Message and EncodedMessage, and
 * IsHtml and HtmlContent, are stored as separate fields, so nothing here keeps each pair
 * consistent.
 */
data class LoggedUserContent(val Id: String,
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
                                       val TypologyCategory : String)
