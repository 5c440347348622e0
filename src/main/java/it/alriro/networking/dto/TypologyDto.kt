package it.alriro.networking.dto

import kotlinx.serialization.Serializable

/**
 * The kind of a content, as a TypologyEnum code.
 */
@Serializable
data class TypologyDto(
    val typology: String,
)
