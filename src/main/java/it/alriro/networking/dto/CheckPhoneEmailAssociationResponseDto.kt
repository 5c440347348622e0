/*
 * Decodes a JSON object whose "result" flag tells whether the email and phone already match.
 */
package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckPhoneEmailAssociationResponseDto(
    @SerialName("result")
    val emailAndPhoneAlreadyMatching: Boolean
)
