package it.alriro.networking.dto

import kotlinx.serialization.Serializable

/**
 * The paediatrician's booked appointments in the asked range, under a "data" key.
 */
@Serializable
data class PediatricianAppointmentsDto(
    val data: List<PediatricianAppointmentDto>,
)
