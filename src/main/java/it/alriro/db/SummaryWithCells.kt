/*
 * Holds one summary row, and only its enabled column may be null.
 */
package it.alriro.db

data class SummaryWithCells (
    val id: String,
    val patientId: String,
    val category: String,
    val enabled: Boolean?,
    val summaryInfoId: String,
    val jsonContent: String
)
