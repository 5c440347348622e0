/*
 * Holds one practitioner's display details and per-feature switches, as written by and read back
 * from the query class; only the id is required.
 */
package it.alriro.db

data class PractitionerConfigs(
    val practitionerId: String,
    val practitionerLabel: String?,
    val practitionerTitle: String?,
    val practitionerName: String?,
    val practitionerSurname: String?,
    val retiring: Boolean?,
    val avatarUrl: String?,
    val isSummaryEnabled: Boolean?,
    val isPrescriptionsEnabled: Boolean?,
    val isDocumentsEnabled: Boolean?,
    val isAppointmentsEnabled: Boolean?,
    val isChatEnabled: Boolean?
)
