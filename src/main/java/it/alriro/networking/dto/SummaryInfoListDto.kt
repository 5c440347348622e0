/*
 * Top-level wrapper whose JSON summary key carries the list of summary entries.
 */
package it.alriro.networking.dto

import kotlinx.serialization.Serializable

@Serializable
data class SummaryInfoListDto(
    val summary: List<SummaryInfoDto>,
)
