/*
 * A bookable hour whose status can change in place; comparison uses the date-time and status, not
 * the display string.
 */
package it.alriro.ui.calendar

import kotlinx.datetime.LocalDateTime

class UiTimeSlot(
    val hourString: String,
    val dateTime: LocalDateTime,
    var status: UiTimeSlotStatus
) {
    fun areContentsTheSame(other: UiTimeSlot): Boolean {
        return this.dateTime == other.dateTime && this.status == other.status
    }

    fun serialized(): String {
        return "$dateTime"
    }
}
