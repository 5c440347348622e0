/*
 * Holds a prescription request's fields for kotlinx serialization, mapping two properties to
 * snake_case keys.
 */
package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only detail may be null, and it has no default value.
 */
@Serializable
data class RequestPrescriptionRequestDto(
    val description: String,
    val detail: String?,
    @SerialName("packages_number")
    val packagesNumber: Long,
    val reason: String,
    @SerialName("prescription_code")
    val prescriptionCode: String
)
