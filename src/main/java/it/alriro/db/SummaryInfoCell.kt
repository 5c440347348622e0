/*
 * Pairs a SummaryInfo id with the JSON text stored for it.
 */
package it.alriro.db

data class SummaryInfoCell (
    val summaryInfoId: String,
    val jsonContent: String
)
