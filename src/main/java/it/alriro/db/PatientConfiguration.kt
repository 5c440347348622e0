package it.alriro.db

/**
 * Each Is…Enabled flag is nullable, so null stays distinct from false and callers choose the
 * default themselves.
 */
data class PatientConfiguration(val PatientGlanceId: String,
                                val IsSummaryEnabled: Boolean?,
                                val IsPrescriptionsEnabled: Boolean?,
                                val IsDocumentsEnabled: Boolean?,
                                val IsAppointmentsEnabled: Boolean?,
                                val IsChatEnabled: Boolean?)
