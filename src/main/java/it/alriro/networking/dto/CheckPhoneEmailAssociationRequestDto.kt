/*
 * Pairs a phone string and an email string into one serializable request body.
 */
package it.alriro.networking.dto

import kotlinx.serialization.Serializable

@Serializable
data class CheckPhoneEmailAssociationRequestDto(
    val phone: String,
    val email: String
)
