/*
 * Serializable user profile where every field defaults to null, so absent keys still decode; two
 * properties map to snake_case names.
 */
package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserProfileDto(
    val name: String? = null,
    val surname: String? = null,
    @SerialName("fiscal_code") val fiscalCode: String? = null,
    val gender: String? = null,
    val email: String? = null,
    @SerialName("unverified_email") val unverifiedEmail: String? = null
)
