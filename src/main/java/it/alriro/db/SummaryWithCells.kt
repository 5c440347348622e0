package it.alriro.db

/**
 * JsonContent holds the cells as a JSON string.
 */
data class SummaryWithCells (
    val Id: String,
    val PatientId: String,
    val Category: String,
    val Enabled: Boolean?,
    val SummaryInfoId: String,
    val JsonContent: String
)
