package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The patient found through the provider search, sent back to attach it to the user.
 */
@Serializable
data class AttachPatientDto(
    val id: String,
    val name: String,
    val surname: String,
    @SerialName("fiscal_code")
    val fiscalCode: String,
    val gender: String,
)
