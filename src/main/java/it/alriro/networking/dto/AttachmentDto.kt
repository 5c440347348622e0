/*
 * Serializable attachment record that maps the JSON keys "description" and "url" onto renamed
 * properties.
 */
package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing url key decodes to null.
 */
@Serializable
data class AttachmentDto(
    val id: String,
    @SerialName("description")
    val remoteFileName: String,
    @SerialName("url")
    val remoteRelativeUrl: String? = null,
)
