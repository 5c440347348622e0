/*
 * Bundles an appointment request's fields into a data class with read-only properties and
 * generated equality and copy.
 */
package it.alriro.db

/**
 * Only id is non-null, so callers must handle absent values.
 */
data class AppointmentRequest(
    val id: String,
    val userId: String?,
    val patientId: String?,
    val patientGuid: String?,
    val practitionerId: String?,
    val notes: String?,
    val appointmentDate: Long?,
    val createdAt: Long?,
    val updatedAt: Long?,
    val appointmentType: String?,
    val status: String?,
    val eventId: String?,
    val emrAppointmentDataBlobbed: String?,
    val archived: Boolean?
)
