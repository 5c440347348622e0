/*
 * Bundles one record's message and appointment fields into a data class with read-only properties,
 * so equality, hashing, copy and toString all derive from the constructor properties.
 */
package it.alriro.db

/**
 * Only id, eventFromContentId and typologyCategory are non-null, and no field is validated here.
 */
data class AppointmentFromRequest(
    val id: String,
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
    val eventFromContentId: String,
    val practitionerId: String?,
    val attachmentsCount: Long?,
    val extraInfo: String?,
    val typologyCategory: String
)
