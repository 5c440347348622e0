/*
 * Holds an appointment request body for kotlinx serialization, with JSON keys set by SerialName.
 */
package it.alriro.networking.dto

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * startAt is encoded as ISO-8601 text, and notes is nullable but has no default, so callers must
 * pass it.
 */
@Serializable
data class RequestAppointmentDto(
    @SerialName("parent_slot_it")
    val parentSlotId: String,

    @SerialName("start_at")
    @Serializable(with = InstantIso8601Serializer::class)
    val startAt: Instant,

    val notes: String?
)
