/*
 * Update notice text plus whether the update is mandatory.
 */
package it.alriro.ui

data class UiUpdateAvailable(
    val isMandatory: Boolean,
    val message: String,
)
