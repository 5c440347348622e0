/*
 * Serializable payload carrying PIN and biometric flags; date defaults to the system clock when
 * the object is constructed.
 */
package it.alriro.networking.dto

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class UpdateBiometricStateDto(
    val pin: Boolean,
    val biometric: Boolean,
    val date: Instant = Clock.System.now()
)
