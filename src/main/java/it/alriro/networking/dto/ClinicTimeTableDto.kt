/*
 * Serializable day entry with its slots; missing fields decode as null.
 */
package it.alriro.networking.dto

import kotlinx.serialization.Serializable

@Serializable
data class ClinicTimeTableDto(
    val day: Long? = null,
    val slots: List<SlotDto>? = null
)
