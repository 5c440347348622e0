/*
 * One summary category with an enabled flag and its ordered cells.
 */
package it.alriro.networking.dto

import kotlinx.serialization.Serializable

@Serializable
data class SummaryInfoDto(
    val category: String,
    val enabled: Boolean,
    val cells: List<SummaryInfoCellDto>,
)
