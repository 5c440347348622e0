/*
 * Holds a date string with the UI content items grouped under it.
 */
package it.alriro.ui

data class UiContentGrouping(
    val date: String,
    val contents: List<UiContent>,
)
