/*
 * Holds one patient content record as an immutable value, with its message fields and a flat set
 * of appointment-prefixed fields; as a data class it gets equality, hashing, copy and toString
 * from its constructor properties.
 */
package it.alriro.db

/**
 * Only id and typologyCategory are non-null, so every other field may be absent and callers must
 * handle null; since all properties are val, a changed record is made with copy.
 */
data class PatientContent(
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
    val appointmentId: String?,
    val appointmentCreationDate: Long?,
    val appointmentDate: Long?,
    val appointmentTitle: String?,
    val appointmentMessage: String?,
    val appointmentSummary: String?,
    val appointmentRead: Boolean?,
    val appointmentArchived: Boolean?,
    val appointmentTypology: String?,
    val appointmentSubTypology: String?,
    val appointmentDuration: String?
)
