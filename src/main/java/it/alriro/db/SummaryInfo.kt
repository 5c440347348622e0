package it.alriro.db

/**
 * Row of SummaryInfo; Enabled is nullable and only 1 counts as enabled.
 */
data class SummaryInfo (
    val Id: String,
    val PatientId: String,
    val Category: String,
    val Enabled: Boolean?
)
