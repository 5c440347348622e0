/*
 * Pairs a day with one of its time slots and compares pairs by their contents.
 */
package it.alriro.ui.calendar

data class UiDateTime(
    val date: UiDaySlot,
    val time: UiTimeSlot
) {
    fun areContentsTheSame(other: UiDateTime?): Boolean {
        if (other == null) return false
        return date.areContentsTheSame(other.date) && time.areContentsTheSame(other.time)
    }
}
