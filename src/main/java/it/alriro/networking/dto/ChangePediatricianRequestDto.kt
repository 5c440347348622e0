/*
 * Serializable request body carrying a single identifier.
 */
package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded under the JSON key practitioner_id rather than the property name.
 */
@Serializable
data class ChangePediatricianRequestDto(
    @SerialName("practitioner_id") val pediatricianId: String,
)
