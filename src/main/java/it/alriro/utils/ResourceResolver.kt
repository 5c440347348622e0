/*
 * Contract for an attachment folder path and localized month and weekday names.
 */
package it.alriro.utils

interface ResourceResolver {
    val attachmentFolder: String
    fun localizedMonth(month: Number, short: Boolean = false): String
    fun localizedDayOfWeek(dayOfWeek: Number, short: Boolean = false): String
}
