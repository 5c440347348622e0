/*
 * Serializable request body with description, nullable detail and prescriptionCode, whose
 * serialized field name is prescription_code.
 */
package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestSpecialistRequestDto(
    val description: String,
    val detail: String?,
    @SerialName("prescription_code")
    val prescriptionCode: String
)
