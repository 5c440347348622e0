/*
 * RecyclerView adapter that shows each visit's request date and description and reports taps.
 * Because it is a ListAdapter built on Differ, submitList computes the row changes. Each Holder
 * registers itself as its row's click handler once, when it is created. bind records the visit the
 * holder currently shows, so onClick forwards that visit to whatever listener was last set.
 */
package it.alriro.request.visits

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import it.alriro.R
import it.alriro.components.setOnClickListener
import it.alriro.ui.UiVisit

class VisitsAdapter : ListAdapter<UiVisit, VisitsAdapter.Holder>(Differ) {

    /**
     * Defaults to a no-op, so taps before setOnClickListener do nothing; holders read this
     * property at click time, so a later listener also reaches existing rows.
     */
    private var onClickListener: (UiVisit) -> Unit = {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(parent.context)
        return Holder(
            inflater.inflate(R.layout.visits_request_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(position, getItem(position))
    }

    fun setOnClickListener(onClickListener: (UiVisit) -> Unit) {
        this.onClickListener = onClickListener
    }

    object Differ : DiffUtil.ItemCallback<UiVisit>() {
        /**
         * Rows are matched by id, so a visit whose other fields change is redrawn in place instead
         * of removed and re-inserted.
         */
        override fun areItemsTheSame(oldItem: UiVisit, newItem: UiVisit): Boolean = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: UiVisit, newItem: UiVisit): Boolean =  oldItem == newItem
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val requestDate: TextView = itemView.findViewById(R.id.request_date)
        private val visitName: TextView = itemView.findViewById(R.id.visit_name)

        /**
         * Set by bind before the row is displayed; onClick depends on it being initialized.
         */
        lateinit var item: UiVisit

        init {
            // Click listener with an 800 ms interval between accepted clicks
            itemView.setOnClickListener(800L, this)
        }

        fun bind(position: Int, item: UiVisit) {
            this.item = item
            requestDate.text = item.date
            visitName.text = item.visitDescription
        }

        override fun onClick(view: View?) {
            onClickListener(item)
        }
    }
}
