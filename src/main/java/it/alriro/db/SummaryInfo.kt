/*
 * Holds one SummaryInfo row: a category for a patient, with an optional enabled flag.
 */
package it.alriro.db

data class SummaryInfo (
    val id: String,
    val patientId: String,
    val category: String,
    val enabled: Boolean?
)
