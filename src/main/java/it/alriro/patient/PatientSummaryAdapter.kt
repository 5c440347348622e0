/*
 * Flattens a list of UiPatientSummary groups into one RecyclerView list of header rows and cell
 * rows. Each group shows at most three cells unless the user has expanded it. submitSummary stores
 * the full data, and updateVisibleData rebuilds the visible Item list and hands it to ListAdapter,
 * which diffs it through Differ. Each Item's type is its layout resource id, so getItemViewType
 * and onCreateViewHolder pick the layout and the holder from the same value. Header holders toggle
 * their group in expandedGroupIds and rebuild the list, while fiscal code holders pass clicks to
 * the listeners set from outside.
 */
package it.alriro.patient

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import it.alriro.R
import it.alriro.components.setOnClickListener
import it.alriro.ui.UiPatientSummary
import it.alriro.ui.UiPatientSummaryCell

class PatientSummaryAdapter :
    ListAdapter<PatientSummaryAdapter.Item, PatientSummaryAdapter.ItemHolder>(Differ) {

    companion object {

        // Number of cells shown for a group while it is collapsed
        private const val MAX_COLLAPSED_ELEMENTS = 3
    }

    /**
     * Both callbacks default to no-ops, so clicks that arrive before a setter is called do
     * nothing.
     */
    private var onFiscalCodeViewClickListener: (UiPatientSummaryCell.FiscalCode) -> Unit = {}
    private var onFiscalCodeBarcodeClickListener: (UiPatientSummaryCell.FiscalCode) -> Unit = {}

    /**
     * Holds the ids of expanded groups, keyed by summary title, so groups that share a title
     * expand and collapse together. The set is not cleared by submitSummary, so a group stays
     * expanded across new data as long as its title is unchanged.
     */
    private val expandedGroupIds: HashSet<String> = HashSet()
    /**
     * Unfiltered copy of the last submitted summary; updateVisibleData always rebuilds from it,
     * which lets a header toggle re-derive the rows without the caller.
     */
    private val fullData: ArrayList<UiPatientSummary> = arrayListOf()

    /**
     * Returns the layout resource id, which onCreateViewHolder inflates directly.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(viewType, parent, false)
        // Any layout id other than the three known ones throws, so a new row kind needs both a
        // layout constant and a branch here.
        return when (viewType) {
            Item.Header.layoutResId -> HeaderViewHolder(view)
            Item.Content.fiscalCodeLayoutResId -> {
                FiscalCodeViewHolder(view)
            }
            Item.Content.baseLayoutResId -> {
                ContentViewHolder(view)
            }
            else -> {
                throw IllegalArgumentException("Unknown viewType: $viewType")
            }
        }
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        holder.bind(position, getItem(position))
    }

    fun setOnFiscalCodeViewClickListener(listener: (UiPatientSummaryCell.FiscalCode) -> Unit) {
        this.onFiscalCodeViewClickListener = listener
    }

    fun setOnFiscalCodeBarcodeClickListener(listener: (UiPatientSummaryCell.FiscalCode) -> Unit) {
        this.onFiscalCodeBarcodeClickListener = listener
    }

    fun submitSummary(data: List<UiPatientSummary>) {
        // fullData keeps its own list of references, so later adds or removes on the caller's list
        // do not change what is shown.
        fullData.clear()
        fullData.addAll(data)
        updateVisibleData()
    }

    private fun updateVisibleData() {
        val visibleData = ArrayList<Item>()

        fullData.forEach { summary ->
            val groupId = summary.title
            val cellsCount = summary.cells.count()

            // A group is expandable only with more than three cells: 5 cells give a header with a
            // toggle and 3 rows while collapsed, and 5 rows when expanded; 3 cells never show the
            // toggle.
            val isExpandable = cellsCount > MAX_COLLAPSED_ELEMENTS
            // An id left in expandedGroupIds for a group that has shrunk to three or fewer cells
            // is ignored here.
            val isExpanded = isExpandable && groupId in expandedGroupIds

            visibleData.add(Item.Header(groupId, summary.title, isExpandable, isExpanded))

            val cells = if (isExpanded) {
                summary.cells
            } else {
                summary.cells.take(MAX_COLLAPSED_ELEMENTS)
            }

            mapCells(cells, summary.title).forEach {
                visibleData.add(it)
            }
        }

        // ListAdapter diffs this list against the previous one using Differ, so only changed,
        // inserted or removed rows are updated.
        submitList(visibleData)
    }

    private fun mapCells(
        cells: List<UiPatientSummaryCell>,
        groupId: String,
    ): List<Item.Content> {
        // The when has no else branch, so adding a subclass of UiPatientSummaryCell stops this
        // compiling until a layout is chosen for it.
        return cells.map { content ->
            val layoutResId = when (content) {
                is UiPatientSummaryCell.Base -> Item.Content.baseLayoutResId
                is UiPatientSummaryCell.FiscalCode -> Item.Content.fiscalCodeLayoutResId
            }
            Item.Content(
                groupId = groupId,
                content = content,
                layoutResId = layoutResId,
            )
        }
    }

    object Differ : DiffUtil.ItemCallback<Item>() {
        override fun areItemsTheSame(oldItem: Item, newItem: Item): Boolean {
            return oldItem.sameItem(newItem)
        }

        override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean {
            return oldItem.sameContent(newItem)
        }
    }

    /**
     * Base identity is group id plus view type, which subclasses narrow. Content sameness falls
     * back to equals.
     */
    sealed class Item(private val groupId: String, val type: Int) {

        open fun sameItem(other: Item): Boolean {
            return this.groupId == other.groupId && this.type == other.type
        }

        open fun sameContent(other: Item): Boolean {
            // For the data-class subclasses this compares every constructor property, so a header
            // whose isExpanded flipped is the same item with changed content and gets rebound.
            return this == other
        }

        data class Header(
            val groupId: String,
            val title: String?,
            val isExpandable: Boolean,
            val isExpanded: Boolean,
        ) : Item(groupId, layoutResId) {

            companion object {
                val layoutResId = R.layout.layout_summary_header
            }

            /**
             * Headers also need equal titles, so expanding or collapsing keeps the header as the
             * same item rather than replacing it.
             */
            override fun sameItem(other: Item): Boolean {
                return super.sameItem(other) &&
                        other is Header &&
                        this.title == other.title
            }
        }

        data class Content(
            val groupId: String,
            val content: UiPatientSummaryCell,
            val layoutResId: Int,
        ) : Item(groupId, layoutResId) {

            companion object {
                val fiscalCodeLayoutResId = R.layout.layout_summary_fiscal_code
                val baseLayoutResId = R.layout.layout_summary_cell
            }

            override fun sameItem(other: Item): Boolean {
                if (!super.sameItem(other) || other !is Content) {
                    return false
                }

                // Cell identity requires equal content, so a cell whose value changes is treated
                // as one row removed and another inserted, not as a rebind.
                return when (val content = this.content) {
                    is UiPatientSummaryCell.Base -> {
                        other.content is UiPatientSummaryCell.Base && content == other.content
                    }
                    is UiPatientSummaryCell.FiscalCode -> {
                        other.content is UiPatientSummaryCell.FiscalCode &&
                                content == other.content
                    }
                }
            }
        }
    }

    abstract class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {

        abstract fun bind(position: Int, item: Item)
    }

    open inner class ContentViewHolder(view: View) : ItemHolder(view) {

        private val titleView: TextView = view.findViewById(R.id.cell_title)
        private val valueView: TextView = view.findViewById(R.id.cell_value)

        /**
         * Reassigned on every bind; FiscalCodeViewHolder's click handlers read it, so they act on
         * the cell most recently bound to this holder.
         */
        protected lateinit var content: UiPatientSummaryCell

        override fun bind(position: Int, item: Item) {
            require(item is Item.Content)
            this.content = item.content
            titleView.text = content.title
            valueView.text = content.value
        }
    }

    inner class HeaderViewHolder(view: View) : ItemHolder(view) {

        /**
         * Loaded lazily, once per holder, and only when a header first needs that icon.
         */
        private val expandIcon: Drawable? by lazy {
            ContextCompat.getDrawable(itemView.context, R.drawable.ic_arrow_down_24)
        }
        private val collapseIcon: Drawable? by lazy {
            ContextCompat.getDrawable(itemView.context, R.drawable.ic_arrow_up_24)
        }

        private val groupingTitle: TextView = view.findViewById(R.id.grouping_title)
        private val showMoreToggle: Chip = view.findViewById(R.id.show_more_toggle)


        /**
         * Null until the first bind; a toggle click before then changes no state but still
         * rebuilds the list.
         */
        private var item: Item.Header? = null

        init {
            // The click flips this group in the outer adapter's expandedGroupIds, then rebuilds
            // the whole visible list so the diff inserts or removes the group's extra rows.
            showMoreToggle.setOnClickListener(throttle = 800L) {
                val data = item
                if (data != null) {
                    if (data.isExpanded) {
                        expandedGroupIds.remove(data.groupId)
                    } else {
                        expandedGroupIds.add(data.groupId)
                    }
                }
                updateVisibleData()
            }
        }

        override fun bind(position: Int, item: Item) {
            require(item is Item.Header)
            this.item = item
            groupingTitle.text = item.title
            // Visibility is set in both branches because holders are recycled; a holder reused
            // from an expandable header would otherwise keep a visible toggle.
            if (item.isExpandable) {
                showMoreToggle.isVisible = true
                if (item.isExpanded) {
                    showMoreToggle.setText(R.string.show_less)
                    showMoreToggle.closeIcon = collapseIcon
                } else {
                    showMoreToggle.setText(R.string.show_more)
                    showMoreToggle.closeIcon = expandIcon
                }
            } else {
                showMoreToggle.isGone = true
            }
        }
    }

    inner class FiscalCodeViewHolder(view: View) : ContentViewHolder(view) {

        private val barcodeView: View = view.findViewById(R.id.cell_barcode_icon)

        init {
            view.setOnClickListener(throttle = 800L) {
                // The cast holds because this holder is only created for fiscalCodeLayoutResId,
                // which mapCells assigns only to FiscalCode cells.
                onFiscalCodeViewClickListener(content as UiPatientSummaryCell.FiscalCode)
            }
            barcodeView.setOnClickListener(throttle = 800L) {
                onFiscalCodeBarcodeClickListener(content as UiPatientSummaryCell.FiscalCode)
            }
        }
    }
}
