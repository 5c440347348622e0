package it.alriro.networking.dto

import kotlinx.serialization.Serializable

/**
 * The kind of a prescription request, as a PrescriptionTypeEnum code.
 */
@Serializable
data class PrescriptionTypeDto(
    val description: String,
)
