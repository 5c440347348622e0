package it.alriro.networking.dto

import kotlinx.serialization.Serializable

/**
 * A paediatrician found in a province.
 */
@Serializable
data class FindPediatricianResponseDto(
    val id: String,
    val title: String,
    val name: String,
    val surname: String,
    val region: String,
)
