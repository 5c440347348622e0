package it.alriro.networking.dto

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A clinic-wide message; the wire key "readed" is kept as spelled, as in ContentDto.
 */
@Serializable
data class SpecialMessageDto(
    val id: String,
    val title: String?,
    val description: String?,
    @SerialName("publishing_date")
    val publishingDate: Instant,
    @SerialName("created_at")
    val createdAt: Instant,
    @SerialName("updated_at")
    val updatedAt: Instant,
    @SerialName("readed")
    val read: Boolean,
)
