/*
 * Holds one record of read-only properties; as a data class, its equals, hashCode, toString, copy
 * and destructuring all use every constructor field, in declared order.
 */
package it.alriro.db

/**
 * Only id and typologyCategory are non-null and must be supplied; every other field may be null,
 * so readers must handle absent values.
 */
data class AppointmentFromPediatrician(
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
    val eventFromContentId: String?,
    val practitionerId: String?,
    val attachmentsCount: Long?,
    val extraInfo: String?,
    val typologyCategory: String,
)
