package it.alriro.networking.dto

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A patient attached to the user, as stored in the PatientGlance table; gender is a one-letter code.
 */
@Serializable
data class PatientGlanceDto(
    val id: String,
    @SerialName("user_id")
    val userId: String,
    @SerialName("patient_guid")
    val patientGuid: String,
    @SerialName("updated_at")
    val updatedAt: Instant? = null,
    @SerialName("fiscal_code")
    val fiscalCode: String? = null,
    @SerialName("practitioner_id")
    val practitionerId: String? = null,
    val surname: String? = null,
    val name: String? = null,
    val gender: Char,
    val notifications: Long? = null,
    @SerialName("next_appointment_id")
    val nextAppointmentId: String? = null,
    @SerialName("next_appointment")
    val nextAppointment: Instant? = null,
    @SerialName("attach_status")
    val attachStatus: String,
    val configurations: ConfigurationsDto,
)
