/*
 * Serializable request body whose only field is the phone string.
 */
package it.alriro.networking.dto

import kotlinx.serialization.Serializable

@Serializable
data class RequestUnsubscribeDto(
    val phone: String
)
