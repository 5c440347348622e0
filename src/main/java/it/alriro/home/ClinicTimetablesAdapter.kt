/*
 * Lists UiClinicTimeTable entries in a RecyclerView, one row per entry. ListAdapter works out
 * updates through Differ, onCreateViewHolder inflates a row, and onBindViewHolder passes the item
 * to Holder.bind, which fills in the day and its hour slots.
 */
package it.alriro.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import it.alriro.R
import it.alriro.ui.UiClinicTimeTable

class ClinicTimetablesAdapter : ListAdapter<UiClinicTimeTable, ClinicTimetablesAdapter.Holder>(Differ) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.layout_timetable_item, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(position, getItem(position))
    }

    object Differ : DiffUtil.ItemCallback<UiClinicTimeTable>() {
        override fun areItemsTheSame(oldItem: UiClinicTimeTable, newItem: UiClinicTimeTable): Boolean {
            // Rows are keyed by dayOfWeek, so a new slot list for the same day counts as a content
            // change. That rebinds the existing row instead of removing it and inserting a new
            // one.
            return oldItem.dayOfWeek == newItem.dayOfWeek
        }

        override fun areContentsTheSame(oldItem: UiClinicTimeTable, newItem: UiClinicTimeTable): Boolean {
            // Uses UiClinicTimeTable's equals, so any difference rebinds the row.
            return oldItem == newItem
        }
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var item: UiClinicTimeTable
        private val dayOfWeek: TextView = itemView.findViewById(R.id.day_of_week)
        private val hourSlots: TextView = itemView.findViewById(R.id.hour_slots)

        fun bind(position: Int, item: UiClinicTimeTable?) {
            this.dayOfWeek.text = item?.dayOfWeek
            // Each slot becomes one line. For example, slots 09:00–12:00 and 15:00–18:00 give
            // "09:00 - 12:00\n15:00 - 18:00". A null item or null slots leaves the texts empty.
            this.hourSlots.text = item?.slots?.joinToString(separator = "\n") { slot ->
                "${slot.start} - ${slot.end}"
            }
        }
    }
}
