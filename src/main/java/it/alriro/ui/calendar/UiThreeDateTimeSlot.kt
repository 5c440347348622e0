/*
 * One row of three optional day-and-time cells, identified by id.
 */
package it.alriro.ui.calendar

data class UiThreeDateTimeSlot(
    val id: Int,
    val dateTime1: UiDateTime?,
    val dateTime2: UiDateTime?,
    val dateTime3: UiDateTime?
){
    fun areItemsTheSame(other: UiThreeDateTimeSlot): Boolean {
        return this.id == other.id
    }

    /**
     * This is true only if every cell on this side is non-null and matches the other's cell, so a
     * null cell here gives false.
     */
    fun areContentsTheSame(other: UiThreeDateTimeSlot): Boolean {
        return this.dateTime1?.areContentsTheSame(other.dateTime1) == true &&
            this.dateTime2?.areContentsTheSame(other.dateTime2) == true &&
            this.dateTime3?.areContentsTheSame(other.dateTime3) == true
    }
}
