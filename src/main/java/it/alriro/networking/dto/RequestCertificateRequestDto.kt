/*
 * Holds a certificate request body for kotlinx serialization, with snake_case JSON keys for two
 * fields.
 */
package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * detail and the string-to-string formResponse map may both be null.
 */
@Serializable
data class RequestCertificateRequestDto(
    val description: String,
    val detail: String?,

    @SerialName("certificate_type")
    val certificateType: String,

    @SerialName("form_response")
    val formResponse: Map<String, String>?
)
