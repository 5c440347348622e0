/*
 * Serializable UI model pairing a day-of-week string with that day's clinic slots.
 */
package it.alriro.ui

import kotlinx.serialization.Serializable

@Serializable
data class UiClinicTimeTable(
    val dayOfWeek: String,
    val slots: List<UiClinicTimeSlot>
)
