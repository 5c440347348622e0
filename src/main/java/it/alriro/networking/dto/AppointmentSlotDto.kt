package it.alriro.networking.dto

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A bookable slot of a content's calendar; parentSlotId is sent back when the slot is requested.
 */
@Serializable
data class AppointmentSlotDto(
    @SerialName("parent_slot_id")
    val parentSlotId: String,
    @SerialName("start_at")
    val startAt: Instant,
    @SerialName("end_at")
    val endAt: Instant,
    @SerialName("is_free")
    val isFree: Boolean,
)
