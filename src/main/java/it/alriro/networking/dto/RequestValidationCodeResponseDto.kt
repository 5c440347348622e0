/*
 * Holds a deserialized validation-code response with every field defaulted, and maps the raw
 * otp_type string to OtpType.
 */
package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestValidationCodeResponseDto(
    val ok: Boolean = false,
    @SerialName("otp_type") private val rawOtpType: String = "",
    @SerialName("value") val redactedValue: String = "",
    val status: String = "",
    val code: Int = 200,
    val message: String = "",
) {

    /**
     * An empty or unknown otp_type resolves to SMS: "email" gives EMAIL, but "push" gives SMS.
     */
    val otpType: OtpType =
        OtpType.entries.firstOrNull { it.code == (rawOtpType.takeIf(String::isNotEmpty) ?: OtpType.SMS.code) }
            ?: OtpType.SMS

    enum class OtpType(val code: String) {
        SMS("sms"),
        EMAIL("email"),
    }

}
