package it.alriro.networking.dto

import kotlinx.serialization.Serializable

/**
 * One general setting, a key and its value.
 */
@Serializable
data class GeneralConfigurationDto(
    val key: String,
    val value: String? = null,
)
