/*
 * Message for the user whose content fields may all be null.
 */
package it.alriro.ui

data class UiSpecialMessage(
    val id: String,
    val title: String?,
    val messageDescription: String?,
    val publishingDate: String?,
    val read: Boolean,
)
