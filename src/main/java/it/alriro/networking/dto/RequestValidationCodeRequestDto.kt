/*
 * Request body asking for a validation code by email or phone, each with a use_deeplink flag
 * defaulting to false.
 */
package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializing through this sealed type adds a class discriminator identifying Email or Phone.
 */
@Serializable
sealed interface RequestValidationCodeRequestDto {
    @Serializable
    data class Email(
        val email: String,
        @SerialName("use_deeplink")
        val useDeeplink: Boolean = false,
    ) : RequestValidationCodeRequestDto

    @Serializable
    class Phone(
        val phone: String,
        @SerialName("use_deeplink")
        val useDeeplink: Boolean = false,
    ) : RequestValidationCodeRequestDto
}
