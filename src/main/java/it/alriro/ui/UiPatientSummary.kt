/*
 * Pairs a summary title with its ordered list of title–value cells.
 */
package it.alriro.ui

data class UiPatientSummary(
    val title: String,
    val cells: List<UiPatientSummaryCell>
)
