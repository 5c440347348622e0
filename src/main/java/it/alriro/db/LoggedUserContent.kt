/*
 * Holds one content entry as an immutable value with no behaviour of its own; as a data class it
 * gets equals, hashCode, toString, copy and componentN functions from its constructor properties,
 * so changing an entry means calling copy with the fields to replace.
 */
package it.alriro.db

/**
 * Only id and typologyCategory are non-null, so every construction must supply both, while each
 * other field accepts null. Equality compares all twenty-six properties, so two entries with the
 * same id but a different read flag are unequal.
 */
data class LoggedUserContent(val id: String,
                                       val userId: String?,
                                       val patientGuid: String?,
                                       val messageDate: Long?,
                                       val updatedAt: Long?,
                                       val title: String?,
                                       val message: String?,
                                       val encodedMessage: String?,
                                       val isHtml: Boolean?,
                                       val htmlContent: String?,
                                       val date: Long?,
                                       val read: Boolean?,
                                       val globalMessageId: String?,
                                       val linkToPrescription: String?,
                                       val contentSummary: String?,
                                       val archived: Boolean?,
                                       val durationString: String?,
                                       val eventGuid: String?,
                                       val typology: String?,
                                       val subTypology: String?,
                                       val appointmentRequestId: String?,
                                       val eventFromContentId: String?,
                                       val practitionerId: String?,
                                       val attachmentsCount: Long?,
                                       val extraInfo: String?,
                                       val typologyCategory : String)
