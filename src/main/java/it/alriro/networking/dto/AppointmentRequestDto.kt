package it.alriro.networking.dto

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An appointment request of a patient, as stored in the AppointmentRequest table.
 */
@Serializable
data class AppointmentRequestDto(
    val id: String,
    @SerialName("user_id")
    val userId: String? = null,
    @SerialName("patient_id")
    val patientId: String? = null,
    @SerialName("patient_guid")
    val patientGuid: String? = null,
    @SerialName("practitioner_id")
    val practitionerId: String? = null,
    val notes: String? = null,
    @SerialName("appointment_date")
    val appointmentDate: Instant? = null,
    @SerialName("created_at")
    val createdAt: Instant? = null,
    @SerialName("updated_at")
    val updatedAt: Instant? = null,
    @SerialName("appointment_type")
    val appointmentType: String? = null,
    val status: String? = null,
    @SerialName("event_id")
    val eventId: String? = null,
    @SerialName("emr_appointment_data")
    val emrAppointmentData: EmrAppointmentDataDto? = null,
    val archived: Boolean? = null,
)
