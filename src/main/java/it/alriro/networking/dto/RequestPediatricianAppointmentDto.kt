/*
 * Holds the fields of a pediatrician appointment request for kotlinx serialization, mapping
 * properties to snake_case keys and encoding the start instant with
 * Serializers.ForDateAndTimeZone.
 */
package it.alriro.networking.dto

import it.alriro.utils.Serializers
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The nullable notes, contentId and patientId have no defaults, so callers must pass each
 * explicitly.
 */
@Serializable
data class RequestPediatricianAppointmentDto(

    @SerialName("from_time")
    @Serializable(with = Serializers.ForDateAndTimeZone::class)
    val fromTime: Instant,
    val duration: Long,
    @SerialName("appointment_type")
    val appointmentType: String,
    val notes: String?,
    @SerialName("content_id")
    val contentId: String?,
    @SerialName("patient_id")
    val patientId: String?,
)
