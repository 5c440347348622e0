package it.alriro.db

/**
 * Only Id is required; every other column may be null, including Status and AppointmentDate.
 */
data class AppointmentRequest(
    val Id: String,
    val UserId: String?,
    val PatientId: String?,
    val PatientGuid: String?,
    val PractitionerId: String?,
    val Notes: String?,
    val AppointmentDate: Long?,
    val CreatedAt: Long?,
    val UpdatedAt: Long?,
    val AppointmentType: String?,
    val Status: String?,
    val EventId: String?,
    val EmrAppointmentDataBlobbed: String?,
    val Archived: Boolean?
)
