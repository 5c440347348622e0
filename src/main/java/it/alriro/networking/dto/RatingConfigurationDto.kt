package it.alriro.networking.dto

import kotlinx.serialization.Serializable

/**
 * One rating setting, a key and its value.
 */
@Serializable
data class RatingConfigurationDto(
    val key: String,
    val value: String? = null,
)
