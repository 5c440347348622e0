package it.alriro.networking.dto

import kotlinx.serialization.Serializable

/**
 * One opening slot of a clinic day; stored as JSON and read back as database.Slot, so the keys
 * match it (type is the slot type code).
 */
@Serializable
data class SlotDto(
    val id: Long,
    val type: String,
    val start: String,
    val end: String,
    val description: String,
)
