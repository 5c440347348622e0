/*
 * Serializable FAQ entry whose title falls back to the question when missing.
 */
package it.alriro.networking.dto

import kotlinx.serialization.Serializable

@Serializable
data class FaqEntryDto(
    public val question: String,
    public val answer: String,
    public val title: String? = question,
)
