/*
 * Holds one FAQ item's title, question and answer text for display.
 */
package it.alriro.ui

data class UiFaqEntry(
    val title: String,
    val question: String,
    val answer: String
)
