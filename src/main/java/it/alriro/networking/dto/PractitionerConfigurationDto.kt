/*
 * Holds practitioner profile and feature settings decoded from JSON with kotlinx.serialization,
 * with snake_case keys mapped to Kotlin property names.
 */
package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so a key missing from the payload decodes to an empty string or
 * false, leaving that feature disabled; retiring and avatar use their property names as JSON keys.
 */
@Serializable
data class PractitionerConfigurationDto(
    @SerialName("practitioner_label") val practitionerLabel: String = "",
    @SerialName("practitioner_title") val practitionerTitle: String = "",
    @SerialName("practitioner_name") val practitionerName: String = "",
    @SerialName("practitioner_surname") val practitionerSurname: String = "",
    val retiring: Boolean = false,
    val avatar: String = "",
    @SerialName("summary_enabled") val isSummaryEnabled: Boolean = false,
    @SerialName("prescriptions_enabled") val isPrescriptionsEnabled: Boolean = false,
    @SerialName("documents_enabled") val isDocumentsEnabled: Boolean = false,
    @SerialName("appointments_enabled") val isAppointmentsEnabled: Boolean = false,
    @SerialName("chat_enabled") val isChatEnabled: Boolean = false,
)
