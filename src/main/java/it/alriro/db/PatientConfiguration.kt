/*
 * Holds one patient's Boolean configuration flags as an immutable value keyed by patientGlanceId.
 */
package it.alriro.db

/**
 * Every flag is nullable, so readers must handle null separately from false.
 */
data class PatientConfiguration(val patientGlanceId: String,
                                val isSummaryEnabled: Boolean?,
                                val isPrescriptionsEnabled: Boolean?,
                                val isDocumentsEnabled: Boolean?,
                                val isAppointmentsEnabled: Boolean?,
                                val isChatEnabled: Boolean?)
