/*
 * One cell of a summary entry, serialized with kotlinx serialization.
 */
package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SummaryInfoCellDto(
    val item: String,
    @SerialName("title") val cellTitle: String,
)
