/*
 * Shows rows of three time-slot buttons for a calendar picker, one UiThreeDateTimeSlot per row,
 * with a button for each of its three date-times. The Holder styles each button from its slot:
 * hidden when the slot is null, enabled with the button background when Available, and disabled
 * with struck-through text when NotAvailable. A click passes that column's date-time to the
 * callback set through setOnDateTimeSelected. DiffCallback lets the item's own methods decide
 * identity and content equality when a new list is submitted.
 */
package it.alriro.calendar

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.StrikethroughSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import it.alriro.R
import it.alriro.ui.calendar.UiDateTime
import it.alriro.ui.calendar.UiThreeDateTimeSlot
import it.alriro.ui.calendar.UiTimeSlot
import it.alriro.ui.calendar.UiTimeSlotStatus

class CalendarPickerAdapter: ListAdapter<UiThreeDateTimeSlot, CalendarPickerAdapter.Holder>(DiffCallback) {

    /**
     * Defaults to a no-op, so clicks before setOnDateTimeSelected is called do nothing. Holders
     * read this field when a click happens, so a later replacement also reaches holders that
     * already exist.
     */
    private var onDateTimeSelected: (UiDateTime?) -> Unit = { }
    private val lightBlueText = Color.parseColor("#E3EFFF")
    private val darkBlueText = Color.parseColor("#0056C6")

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): Holder {
        return Holder(
            LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_calendar_three_buttons, parent, false)
        )
    }

    override fun onBindViewHolder(
        holder: Holder,
        position: Int
    ) {
        val item = getItem(position)
        holder.bind(item)
    }

    fun setOnDateTimeSelected(onDateTimeSelected: (UiDateTime?) -> Unit) {
        this.onDateTimeSelected = onDateTimeSelected
    }

    object DiffCallback : DiffUtil.ItemCallback<UiThreeDateTimeSlot>() {
        override fun areItemsTheSame(
            oldItem: UiThreeDateTimeSlot,
            newItem: UiThreeDateTimeSlot
        ): Boolean = oldItem.areItemsTheSame(newItem)

        override fun areContentsTheSame(
            oldItem: UiThreeDateTimeSlot,
            newItem: UiThreeDateTimeSlot
        ): Boolean = oldItem.areContentsTheSame(newItem)
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Set in bind, which RecyclerView calls before showing a holder. The click listeners read
         * it when a click happens.
         */
        private lateinit var item: UiThreeDateTimeSlot

        private val button1: Button = view.findViewById(R.id.button_1)
        private val button2: Button = view.findViewById(R.id.button_2)
        private val button3: Button = view.findViewById(R.id.button_3)

        /**
         * Listeners are attached once per holder, not on each bind. Because they read item at
         * click time, a recycled holder reports the row it is bound to now, not its first row.
         */
        init {
            button1.setOnClickListener {
                onDateTimeSelected(item.dateTime1)
            }

            button2.setOnClickListener {
                onDateTimeSelected(item.dateTime2)
            }

            button3.setOnClickListener {
                onDateTimeSelected(item.dateTime3)
            }
        }

        fun bind(threeDays: UiThreeDateTimeSlot) {
            item = threeDays
            bindButton(button1, item.dateTime1?.time)
            bindButton(button2, item.dateTime2?.time)
            bindButton(button3, item.dateTime3?.time)
        }

        /**
         * Every branch sets visibility and enabled state, because a recycled button keeps whatever
         * the previous row gave it. INVISIBLE rather than GONE keeps the empty column's space, so
         * the other buttons stay in their columns.
         */
        private fun bindButton(button: Button, timeSlot: UiTimeSlot?) {
            if (timeSlot == null) {
                button.text = ""
                button.visibility = View.INVISIBLE
                button.isEnabled = false
            } else {
                when (timeSlot.status) {
                    UiTimeSlotStatus.Available -> {
                        button.visibility = View.VISIBLE
                        button.isEnabled = true
                        bindAvailableButton(button, timeSlot.hourString)
                    }
                    UiTimeSlotStatus.NotAvailable -> {
                        button.visibility = View.VISIBLE
                        button.isEnabled = false
                        bindNotAvailableButton(button, timeSlot.hourString)
                    }
                }
            }
        }

        /**
         * Setting the background resource replaces the transparent background that
         * bindNotAvailableButton may have left on a recycled button.
         */
        private fun bindAvailableButton(button: Button, text: String) {
            button.setBackgroundResource(R.drawable.enabled_hour_button)
            button.setTextColor(darkBlueText)
            button.text = text
        }

        private fun bindNotAvailableButton(button: Button, text: String) {
            button.setBackgroundColor(Color.TRANSPARENT)
            button.setTextColor(lightBlueText)

            // The builder starts empty, so start is 0 and the span covers the whole text. For
            // "10:00" the span runs from 0 to 5. The builder is copied into an immutable
            // SpannedString before it is assigned.
            val workingString = SpannableStringBuilder()
            val strikethrough = StrikethroughSpan()
            val start = workingString.length
            workingString.append(text)
            workingString.setSpan(strikethrough, start, workingString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            button.text = SpannedString(workingString)
        }
    }
}
