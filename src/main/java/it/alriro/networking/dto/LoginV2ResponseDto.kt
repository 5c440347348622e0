/*
 * Carries a login reply's token and expiry instant, decoded from JSON where the expiry key is
 * expires_at.
 */
package it.alriro.networking.dto

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginV2ResponseDto(
    override val token: String,
    @SerialName("expires_at")
    override val expirationDate: Instant
) : LoginResponseDto
