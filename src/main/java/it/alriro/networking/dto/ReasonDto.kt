package it.alriro.networking.dto

import kotlinx.serialization.Serializable

/**
 * Why a prescription was asked, as a PrescriptionReasonEnum code.
 */
@Serializable
data class ReasonDto(
    val description: String,
)
