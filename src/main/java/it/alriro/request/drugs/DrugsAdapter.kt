/*
 * Shows a list of requested drugs, one row per drug with its request date, description and pack
 * count. The adapter inflates a row layout per holder, binds each drug into it, and uses Differ so
 * that a submitted list updates only the rows that changed. Each holder sends its clicks to the
 * listener stored in the adapter. Because that listener is read when the click happens, replacing
 * it also affects rows that already exist.
 */
package it.alriro.request.drugs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import it.alriro.R
import it.alriro.components.setOnClickListener
import it.alriro.ui.UiDrug

class DrugsAdapter : ListAdapter<UiDrug, DrugsAdapter.Holder>(Differ) {
    /**
     * Starts as a no-op, so clicks do nothing until setOnClickListener is called.
     */
    private var onClickListener: (UiDrug) -> Unit = {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val layoutInflater = LayoutInflater.from(parent.context)

        val view = layoutInflater.inflate(R.layout.drugs_request_item, parent, false)

        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val entity = getItem(position)

        holder.bind(position, entity)
    }

    fun setOnClickListener(onClickListener: (UiDrug) -> Unit) {
        this.onClickListener = onClickListener
    }

    object Differ : DiffUtil.ItemCallback<UiDrug>() {
        /**
         * Rows whose drugs share an id count as the same item, so the row is kept and rebound
         * rather than removed and re-added.
         */
        override fun areItemsTheSame(oldItem: UiDrug, newItem: UiDrug): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: UiDrug, newItem: UiDrug): Boolean {
            // Uses equality of the whole drug to decide whether an existing row needs rebinding.
            return oldItem == newItem
        }
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val requestDate: TextView = itemView.findViewById(R.id.request_date)
        private val drugName: TextView = itemView.findViewById(R.id.drug_name)
        private val drugQuantity: TextView = itemView.findViewById(R.id.drug_quantity)

        /**
         * Set on every bind, so a recycled row's click reports the drug it currently shows; a
         * click before the first bind would throw.
         */
        lateinit var item: UiDrug

        init {
            // Registers this holder as the row's click handler through the components extension.
            itemView.setOnClickListener(800, this)
        }

        fun bind(position: Int, item: UiDrug) {
            this.item = item

            requestDate.text = item.date
            drugName.text = item.drugDescription
            // Inserts the pack count into the packages string resource.
            drugQuantity.text = itemView.context?.getString(R.string.packages, item.packs)
        }

        override fun onClick(view: View?) {
            onClickListener.invoke(item)
        }
    }
}
