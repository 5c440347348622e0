/*
 * Lays out up to three days as rows of a three-column grid. Row n holds the n-th time slot of each
 * day, with a null cell where a day has fewer slots. A separate header row built from each day's
 * first slot gets id -1, and grid rows use their row index as id. Input days past the third are
 * ignored.
 */
package it.alriro.ui.calendar

class UiGroupedDaySlot(daySlotList: List<UiDaySlot>) {
    val threeDateTimeSlotList: MutableList<UiThreeDateTimeSlot> = mutableListOf()
    val threeDaysSlot: UiThreeDateTimeSlot

    init {
        val firstDate = daySlotList.getOrNull(0)
        val secondDate = daySlotList.getOrNull(1)
        val thirdDate = daySlotList.getOrNull(2)

        val firstDay = firstDate?.timeSlotList?.firstOrNull()?.let {
            UiDateTime(
                firstDate,
                it
            )
        }
        val secondDay = secondDate?.timeSlotList?.firstOrNull()?.let {
            UiDateTime(
                secondDate,
                it
            )
        }
        val thirdDay = thirdDate?.timeSlotList?.firstOrNull()?.let {
            UiDateTime(
                thirdDate,
                it
            )
        }
        // Id -1 keeps the header apart from grid rows, whose ids start at 0.
        threeDaysSlot = UiThreeDateTimeSlot(
            -1,
            firstDay,
            secondDay,
            thirdDay
        )

        val firstMaxItems = firstDate?.timeSlotList?.size
        val secondMaxItems = secondDate?.timeSlotList?.size
        val thirdMaxItems = thirdDate?.timeSlotList?.size

        // The row count is the longest slot list. With days of 2, 5 and 0 slots it is 5, and an
        // empty input gives 0 rows.
        val maxItems = listOfNotNull(firstMaxItems, secondMaxItems, thirdMaxItems).maxOrNull() ?: 0
        for (index in 0 until maxItems) {
            val firstDateTime = firstDate?.timeSlotList?.getOrNull(index)?.let {
                UiDateTime(
                    firstDate,
                    it
                )
            }
            val secondDateTime = secondDate?.timeSlotList?.getOrNull(index)?.let {
                UiDateTime(
                    secondDate,
                    it
                )
            }
            val thirdDateTime = thirdDate?.timeSlotList?.getOrNull(index)?.let {
                UiDateTime(
                    thirdDate,
                    it
                )
            }
            threeDateTimeSlotList.add(
                UiThreeDateTimeSlot(
                    index,
                    dateTime1 = firstDateTime,
                    dateTime2 = secondDateTime,
                    dateTime3 = thirdDateTime
                )
            )
        }
    }
}
