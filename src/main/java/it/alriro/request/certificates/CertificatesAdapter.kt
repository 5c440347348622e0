/*
 * Shows certificate categories as rows, each with the category name and a nested set of
 * certificate rows that is rebuilt every time the row is bound. ListAdapter diffs each submitted
 * list through Differ, matching categories by name and redrawing one when its value differs. A
 * click on a certificate row calls the listener held in the adapter, which defaults to doing
 * nothing. The click lambda reads that field when the click happens, so a listener set after
 * binding still takes effect.
 */
package it.alriro.request.certificates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import it.alriro.R
import it.alriro.ui.UiCertificate
import it.alriro.ui.UiCertificateCategory

class CertificatesAdapter :
    ListAdapter<UiCertificateCategory, CertificatesAdapter.Holder>(Differ) {

    /**
     * The empty default ignores clicks until setOnClickListener replaces it.
     */
    private var onClickListener: (UiCertificate) -> Unit = { }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        LayoutInflater.from(parent.context)
            .inflate(R.layout.certificates_request_item, parent, false)
            .let(::Holder)

    override fun onBindViewHolder(holder: Holder, position: Int) =
        holder.bind(position, getItem(position))


    fun setOnClickListener(onClickListener: (UiCertificate) -> Unit) {
        this.onClickListener = onClickListener
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var item: UiCertificateCategory
        private val inflater = LayoutInflater.from(itemView.context)
        private val categoryName = itemView.findViewById<TextView>(R.id.category_name)
        private val certificateTypesContainer = itemView.findViewById<ViewGroup>(R.id.certificate_types_container)

        fun bind(position: Int, item: UiCertificateCategory) {
            this.item = item
            categoryName.text = item.category

            // Holders are reused, so the old rows must go first. Without this, a holder bound to 3
            // certificates and then rebound to a category with 2 would show 5 rows.
            certificateTypesContainer.removeAllViews()
            for (certificate in item.certificates) {
                // Inflated unattached so the lookup and click listener below act on this
                // certificate's row, not on the container.
                val view = inflater.inflate(R.layout.certificate_type_item, certificateTypesContainer, false)
                certificateTypesContainer.addView(view)
                view.findViewById<TextView>(R.id.certificate_type_name).text = certificate.certificateDescription
                view.setOnClickListener { onClickListener(certificate) }
            }
        }
    }

    object Differ : DiffUtil.ItemCallback<UiCertificateCategory>() {
        override fun areItemsTheSame(oldItem: UiCertificateCategory, newItem: UiCertificateCategory): Boolean {
            // Identity is the category name alone, so two categories with equal names count as the
            // same item when the list is diffed.
            return oldItem.category == newItem.category
        }

        override fun areContentsTheSame(oldItem: UiCertificateCategory, newItem: UiCertificateCategory): Boolean {
            // Compares the whole category with equals, so any change in its certificates rebinds
            // the row and rebuilds its nested views.
            return oldItem == newItem
        }
    }
}
