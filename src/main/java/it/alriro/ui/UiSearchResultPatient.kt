/*
 * Patient search result; only id is public outside this module.
 */
package it.alriro.ui

data class UiSearchResultPatient(
    val id: String,
    internal val name: String,
    internal val surname: String,
    internal val fiscalCode: String,
    internal val gender: String
)
