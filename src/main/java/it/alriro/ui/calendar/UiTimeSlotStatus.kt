/*
 * Marks whether a time slot can be chosen or not.
 */
package it.alriro.ui.calendar

enum class UiTimeSlotStatus {
    Available,
    NotAvailable
}
