/*
 * Serializable wrapper with one required url, so decoding input without that key fails.
 */
package it.alriro.networking.dto

import kotlinx.serialization.Serializable

@Serializable
data class AttachmentUrlDto(
    val url: String,
)
