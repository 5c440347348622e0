/*
 * Request body holding the email verification code, serialized under the key "code".
 */
package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VerifyEmailRequestDto(
    @SerialName("code")
    val otp: String
)
