/*
 * Wrapper that nests an AppointmentDataDto under the JSON key data.
 */
package it.alriro.networking.dto

import kotlinx.serialization.Serializable

@Serializable
data class EmrAppointmentDataDto(
    val data: AppointmentDataDto,
)
