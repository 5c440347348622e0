/*
 * Describes one content item's status change by id, with optional read and archived flags
 * serialized under content_id and readed.
 */
package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PatchContentStatusDto(
    @SerialName("content_id") val contentId: String,
    @SerialName("readed") val read: Boolean? = null,
    val archived: Boolean? = null,
)
