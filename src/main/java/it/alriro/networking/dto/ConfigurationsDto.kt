/*
 * Serializable feature flags read from snake_case keys, each defaulting to false when its key is
 * missing.
 */
package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because every field has a default, an empty input object decodes with all features disabled.
 */
@Serializable
data class ConfigurationsDto(
    @SerialName("summary_enabled")
    val isSummaryEnabled: Boolean = false,
    @SerialName("prescriptions_enabled")
    val isPrescriptionsEnabled: Boolean = false,
    @SerialName("documents_enabled")
    val isDocumentsEnabled: Boolean = false,
    @SerialName("appointments_enabled")
    val isAppointmentsEnabled: Boolean = false,
    @SerialName("chat_enabled")
    val isChatEnabled: Boolean = false
)
