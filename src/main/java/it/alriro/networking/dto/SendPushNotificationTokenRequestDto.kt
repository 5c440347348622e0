/*
 * Serializable request body that carries a push notification token, serialized as
 * notification_token, together with its platform.
 */
package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SendPushNotificationTokenRequestDto(
    @SerialName("notification_token") val token: String,
    val platform: String,
)
