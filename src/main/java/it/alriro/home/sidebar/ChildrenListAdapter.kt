/*
 * Renders patient cards in a RecyclerView. ListAdapter diffs each submitted list with Differ, each
 * holder inflates one card layout, and Holder.bind fills it from the item at that position.
 */
package it.alriro.home.sidebar

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import it.alriro.R
import it.alriro.ui.UiGender
import it.alriro.ui.UiPatientCard

class ChildrenListAdapter : ListAdapter<UiPatientCard, ChildrenListAdapter.Holder>(Differ) {

    /**
     * Rows match by id; a matched row is rebound only when equals reports a change, for example
     * the same id with a new surname.
     */
    object Differ : DiffUtil.ItemCallback<UiPatientCard>() {

        override fun areItemsTheSame(oldItem: UiPatientCard, newItem: UiPatientCard): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: UiPatientCard, newItem: UiPatientCard): Boolean {
            return oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // Inflated against the parent for layout params but not attached, since RecyclerView
        // attaches holder views itself.
        return Holder(
            view = LayoutInflater.from(parent.context).inflate(
                R.layout.layout_child_card,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {

        private val background = view.findViewById<View>(R.id.card)
        private val nameLabel = view.findViewById<TextView>(R.id.patient_name)
        private val fiscalCodeLabel = view.findViewById<TextView>(R.id.fiscal_code)
        private lateinit var patient: UiPatientCard

        fun bind(patient: UiPatientCard) {
            this.patient = patient

            // Picks the card background by gender; only MALE and FEMALE have branches here.
            when (patient.gender) {
                UiGender.MALE -> background.setBackgroundResource(R.drawable.card_bg_child_male)
                UiGender.FEMALE -> background.setBackgroundResource(R.drawable.card_bg_child_female)
            }
            // Name and surname are joined through the format_name_surname string resource, so the
            // order and separator come from resources.
            nameLabel.text = nameLabel.context.getString(
                R.string.format_name_surname,
                patient.name,
                patient.surname
            )
            fiscalCodeLabel.text = patient.fiscalCode
        }
    }
}
