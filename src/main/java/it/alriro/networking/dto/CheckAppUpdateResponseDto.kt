/*
 * Carries the decoded update-check reply, with version strings, update flags and an optional
 * message.
 */
package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key needs_update fills the optional-update flag, and force_update fills the mandatory
 * one.
 */
@Serializable
data class CheckAppUpdateResponseDto(
    @SerialName("client_version")
    val clientVersion: String,
    @SerialName("latest_version")
    val latestVersion: String,
    @SerialName("needs_update")
    val isOptionalUpdateAvailable: Boolean,
    @SerialName("force_update")
    val isMandatoryUpdateAvailable: Boolean,
    @SerialName("update_message")
    val updateMessage: String?
)
