package it.alriro.networking.dto

import kotlinx.serialization.Serializable

/**
 * One answered field of a certificate form; stored as JSON and read back as
 * UiCertificateResponse.UiFormResponse, so the keys match it.
 */
@Serializable
data class FormResponseDto(
    val key: String,
    val label: String,
    val value: String?,
)
