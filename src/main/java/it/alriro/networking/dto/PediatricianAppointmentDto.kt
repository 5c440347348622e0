package it.alriro.networking.dto

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A booked appointment; duration is in minutes, or in days when allDay is true.
 */
@Serializable
data class PediatricianAppointmentDto(
    @SerialName("start_at")
    val startAt: Instant,
    @SerialName("end_at")
    val endAt: Instant,
    val duration: Long,
    @SerialName("all_day")
    val allDay: Boolean,
)
