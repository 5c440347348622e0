/*
 * Serializable payload of optional user profile fields, each defaulting to null.
 */
package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only fiscalCode is renamed when serialized, to the key fiscal_code.
 */
@Serializable
data class PostUserProfileDto(
    val name: String? = null,
    val surname: String? = null,
    @SerialName("fiscal_code")
    val fiscalCode: String? = null,
    val gender: String? = null,
)
