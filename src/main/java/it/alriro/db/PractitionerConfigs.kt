package it.alriro.db

/**
 * One row per practitioner; every column except PractitionerId may be null, so callers must handle
 * absent flags and names.
 */
data class PractitionerConfigs(
    val PractitionerId: String,
    val PractitionerLabel: String?,
    val PractitionerTitle: String?,
    val PractitionerName: String?,
    val PractitionerSurname: String?,
    val Retiring: Boolean?,
    val AvatarUrl: String?,
    val IsSummaryEnabled: Boolean?,
    val IsPrescriptionsEnabled: Boolean?,
    val IsDocumentsEnabled: Boolean?,
    val IsAppointmentsEnabled: Boolean?,
    val IsChatEnabled: Boolean?
)
