/*
 * Holds one calendar day with its display strings and time slots; both comparisons match on year,
 * month and day of month only.
 */
package it.alriro.ui.calendar

data class UiDaySlot(
    val year: Int,
    val month: Int,
    val monthString: String,
    val dayOfMonth: Int,
    val weekDay: Int,
    val dayString: String,
    val timeSlotList: MutableList<UiTimeSlot>
){
    fun areItemsTheSame(other: UiDaySlot): Boolean {
        return this.year == other.year && this.month == other.month && this.dayOfMonth == other.dayOfMonth
    }

    fun areContentsTheSame(other: UiDaySlot): Boolean {
        return this.year == other.year && this.month == other.month && this.dayOfMonth == other.dayOfMonth
    }
}
