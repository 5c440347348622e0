/*
 * Serializable wrapper for the response's pediatricians array.
 */
package it.alriro.networking.dto

import kotlinx.serialization.Serializable

@Serializable
data class FindPediatricianListResponseDto(
    val pediatricians: List<FindPediatricianResponseDto>,
)
