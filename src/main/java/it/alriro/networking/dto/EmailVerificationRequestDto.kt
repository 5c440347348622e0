/*
 * Serializable email verification request carrying the address, an OTP flag and a reset flag.
 */
package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * emailReset defaults to false when omitted.
 */
@Serializable
data class EmailVerificationRequestDto(
    val email: String,
    @SerialName("send_otp") val sendOtp: Boolean,
    @SerialName("email_reset") val emailReset: Boolean = false
)
