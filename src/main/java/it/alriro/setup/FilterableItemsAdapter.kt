/*
 * Feeds a RecyclerView with the items whose searchKey contains the current filter text, ignoring
 * case. submitBaseList and updateFilter each store their input and then rerun updateData, which
 * filters the full list and passes the result to submitList. Differ treats two items as the same
 * row when their ids match and redraws a row when hasSameContent is false. Each Holder keeps its
 * bound item so a tap can be reported to the listener.
 */
package it.alriro.setup

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import it.alriro.R
import it.alriro.ui.FilterableItem

class FilterableItemsAdapter<T : Any> : ListAdapter<T, FilterableItemsAdapter<T>.Holder>(Differ()) where T : FilterableItem {

    /**
     * This is the unfiltered source. Items hidden by one filter come back when the filter widens,
     * because every displayed list is rebuilt from here.
     */
    private val allItems = mutableListOf<T>()
    /**
     * An empty filter shows every item, because contains("") is always true.
     */
    private var filterText: String = ""

    /**
     * Taps do nothing until a listener is set.
     */
    private var onItemSelectedListener: ((T) -> Unit) = {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_simple_filterable_item, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(getItem(position))
    }

    fun submitBaseList(items: List<T>) {
        allItems.clear()
        // The elements are copied, so later changes to the caller's list do not change what gets
        // filtered.
        allItems.addAll(items)

        updateData()
    }

    fun updateFilter(text: String) {
        filterText = text

        updateData()
    }

    private fun updateData() {
        val filteredList = allItems.filter {
            // For example, filter "ro" matches searchKey "Rome".
            it.searchKey.contains(filterText, ignoreCase = true)
        }

        submitList(filteredList)
    }

    fun setOnItemSelectedListener(listener: (T) -> Unit) {
        onItemSelectedListener = listener
    }

    class Differ<T> : DiffUtil.ItemCallback<T>() where T : Any, T : FilterableItem {

        override fun areItemsTheSame(oldItem: T, newItem: T): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: T, newItem: T): Boolean {
            return oldItem.hasSameContent(newItem)
        }
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        private val itemLabel: TextView = view.findViewById(R.id.item_label)

        private var item: T? = null

        init {
            view.setOnClickListener {
                // item is null until bind runs. The listener field is read at tap time, so a
                // listener set after holders exist still receives taps.
                item?.let(onItemSelectedListener)
            }
        }

        fun bind(item: T) {
            this.item = item

            itemLabel.text = item.visibleLabel
        }
    }
}
