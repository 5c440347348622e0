/*
 * Shows a flat RecyclerView list of date headers, each followed by its content rows, built from
 * grouped content. submitGroups flattens the groups into Item values, and each item's type is its
 * layout resource id, which onCreateViewHolder maps back to a holder class. Differ passes the diff
 * checks on to Item.sameItem and Item.sameContent. Content rows with extra info use
 * ExtraContentViewHolder, whose fillData must set the linked-content type before fillViews and the
 * click listener read it. The click listeners live in adapter fields that the inner holders read
 * at click time, so a listener set after holders exist still takes effect.
 */
package it.alriro.components

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import it.alriro.R
import it.alriro.components.swipereveal.SwipeRevealHolder
import it.alriro.database.TypologyEnum
import it.alriro.ui.UiAppointmentInfo
import it.alriro.ui.UiContent
import it.alriro.ui.UiContentGrouping
import it.alriro.ui.UiPrescriptionResponse
import it.alriro.ui.UiRequestInfo
import it.alriro.utils.gone
import it.alriro.utils.visible

class ContentListAdapter : ListAdapter<ContentListAdapter.Item, ContentListAdapter.ItemHolder<ContentListAdapter.Item>>(Differ) {

    /**
     * One instance is shared by every ExtraContentViewHolder of this adapter and is queried each
     * time a row with attachments is bound.
     */
    private val attachmentIconCache = AttachmentIcon()

    private var onItemClickedListener: (UiContent) -> Unit = {}
    private var onAppointmentInfoClickedListener: (UiAppointmentInfo) -> Unit = {}
    private var onRequestInfoClickedListener: (UiRequestInfo) -> Unit = {}

    /**
     * The view type is the layout resource id itself, so onCreateViewHolder can inflate viewType
     * directly.
     */
    override fun getItemViewType(position: Int): Int = getItem(position).type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder<Item> {
        val layoutView = LayoutInflater
            .from(parent.context)
            .inflate(viewType, parent, false)
        // Only the three layout ids declared on Item are accepted; any other view type throws. The
        // unchecked cast lets the adapter treat every holder as ItemHolder<Item>.
        return when (viewType) {
            Item.Header.layoutResId -> HeaderViewHolder(layoutView)
            Item.Content.baseLayoutResId -> BaseContentViewHolder(layoutView)
            Item.Content.extraLayoutResId -> ExtraContentViewHolder(layoutView)
            else -> throw IllegalArgumentException("Unknown viewType: $viewType")
        } as ItemHolder<Item>
    }

    override fun onBindViewHolder(holder: ItemHolder<Item>, position: Int) {
        holder.bind(position, getItem(position))
    }

    /**
     * Header ids are the negated hash of the date string, so a date whose hashCode is 1234 yields
     * -1234, while a content row uses its id's hash unchanged.
     */
    override fun getItemId(position: Int): Long {
        val item = getItem(position)
        return when (item) {
            is Item.Header -> -item.date.hashCode().toLong()
            is Item.Content -> item.content.id.hashCode().toLong()
        }
    }

    fun setOnItemClickedListener(listener: (UiContent) -> Unit) {
        onItemClickedListener = listener
    }

    fun setOnAppointmentInfoClickedListener(listener: (UiAppointmentInfo) -> Unit) {
        onAppointmentInfoClickedListener = listener
    }

    fun setOnRequestInfoClickedListener(listener: (UiRequestInfo) -> Unit) {
        onRequestInfoClickedListener = listener
    }

    /**
     * Example: two groupings holding 2 and 1 contents become [Header, Content, Content, Header,
     * Content], which is 5 items. Empty data submits an empty list, and callback runs once
     * ListAdapter has committed the new list.
     */
    fun submitGroups(data: List<UiContentGrouping>, callback: () -> Unit) {
        val list = mutableListOf<Item>()
        data.forEach { grouping ->
            list += Item.Header(grouping.date)
            grouping.contents.forEach { content ->
                list += Item.Content(content)
            }
        }
        submitList(list) { callback() }
    }

    /**
     * Identity comes from the type plus the date or content id, and content equality comes from
     * Item.sameContent, so DiffUtil only rebinds rows whose data changed.
     */
    object Differ : DiffUtil.ItemCallback<Item>() {
        override fun areItemsTheSame(oldItem: Item, newItem: Item): Boolean = oldItem.sameItem(newItem)
        override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean = oldItem.sameContent(newItem)
    }

    /**
     * Takes the default swipe flags of ItemHolder, which are 0.
     */
    class HeaderViewHolder(view: View) : ItemHolder<Item.Header>(view) {

        private val groupingDate = view.findViewById<TextView>(R.id.grouping_date)

        override fun bind(position: Int, item: Item.Header) {
            super.bind(position, item)
            groupingDate.text = item.date
        }
    }

    /**
     * Rows whose content is a UiPrescriptionResponse get swipe flags 0, so they cannot be swiped;
     * every other simple row keeps the 4 passed by ContentViewHolder.
     */
    inner class BaseContentViewHolder(view: View) : ContentViewHolder(view) {
        override val swipeFlags: Int get() {
            return if (item.content is UiPrescriptionResponse) 0 else super.swipeFlags
        }
    }

    /**
     * Passes swipe flags 4 to SwipeRevealHolder for every content row unless a subclass overrides
     * swipeFlags.
     */
    open inner class ContentViewHolder(view: View) : ItemHolder<Item.Content>(view, 4) {

        /**
         * Assigned only through fillData during bind, and read later by the click listener and the
         * fill steps.
         */
        lateinit var content: UiContent
            private set

        private val title = view.findViewById<TextView>(R.id.title)
        private val time = view.findViewById<TextView>(R.id.time)
        private val summary = view.findViewById<TextView>(R.id.summary)
        protected val unreadLabel = view.findViewById<TextView>(R.id.unread_label)

        /**
         * Both title colours are resolved once per holder, so rebinding only switches between
         * them.
         */
        private val titleColorRead = ContextCompat.getColor(view.context, R.color.text_primary)
        private val titleColorUnread = ContextCompat.getColor(view.context, R.color.blue)

        init {
            itemView.setOnClickListener(800L) { onItemClickedListener(content) }
        }

        /**
         * Final so that the step order holds for every subclass: fillData runs first, and the
         * later steps read this.content and any state a subclass set there.
         */
        final override fun bind(position: Int, item: Item.Content) {
            super.bind(position, item)
            val content = item.content
            fillData(content)
            fillViews(this.content)
            fillAttachmentIcon(this.content.attachments.size)
            fillUnreadLabel(this.content.isRead)
        }

        protected open fun fillData(content: UiContent) {
            this.content = content
        }

        protected open fun fillViews(content: UiContent) {
            val fullTitle = content.fullTitle
            title.text = fullTitle.toSpannedString(itemView.context)
            summary.text = content.nonEmptySummary
            time.text = content.timeString
        }

        /**
         * A no-op here, so simple rows never show an attachment icon.
         */
        protected open fun fillAttachmentIcon(attachmentsCount: Int) {}

        /**
         * A linked appointment's read flag takes priority; for example, content with isRead true
         * but appointmentInfo.isRead false counts as unread.
         */
        protected open fun isFullyRead(isRead: Boolean): Boolean {
            return content.appointmentInfo?.isRead ?: isRead
        }

        private fun fillUnreadLabel(isRead: Boolean) {
            // Both branches set the label, colour and typeface, because a recycled holder may
            // still show the opposite state from its last bind.
            if (isFullyRead(isRead)) {
                unreadLabel.gone()
                title.setTextColor(titleColorRead)
                // Passing a null typeface with NORMAL clears any bold left from an unread bind;
                // the bold branch builds on the current typeface instead.
                title.setTypeface(null, Typeface.NORMAL)
            } else {
                unreadLabel.visible()
                title.setTextColor(titleColorUnread)
                title.setTypeface(title.typeface, Typeface.BOLD)
            }
        }
    }

    private enum class LinkedContentType { NONE, REQUEST_INFO, APPOINTMENT_INFO }

    inner class ExtraContentViewHolder(view: View) : ContentViewHolder(view) {

        /**
         * Set in fillData on every bind and read both by fillViews and by the container's click
         * listener.
         */
        private lateinit var linkedContentType: LinkedContentType

        private val linkedContentContainer = view.findViewById<View>(R.id.linked_content_container)
        private val linkedContentLabel = view.findViewById<ChipView>(R.id.linked_content_label)
        private val linkedContentDateTime = view.findViewById<TextView>(R.id.linked_content_datetime)
        private val linkedContentCalendarIcon = view.findViewById<View>(R.id.linked_content_calendar_icon)
        private val linkedContentAttachmentIcon = view.findViewById<ImageView>(R.id.linked_content_attachment_icon)

        init {
            // Routing: a request with a response opens the request listener, and a request without
            // one falls back to the item listener. An appointment opens the appointment listener,
            // and NONE uses the item listener.
            linkedContentContainer.setOnClickListener(800L) {
                when (linkedContentType) {

                    LinkedContentType.REQUEST_INFO -> when {
                        content.requestInfo?.hasResponse == true -> onRequestInfoClickedListener(requireNotNull(content.requestInfo))
                        else -> onItemClickedListener(content)
                    }

                    LinkedContentType.APPOINTMENT_INFO -> onAppointmentInfoClickedListener(requireNotNull(content.appointmentInfo))

                    LinkedContentType.NONE -> onItemClickedListener(content)
                }
            }
        }

        override fun fillData(content: UiContent) {
            super.fillData(content)
            // requestInfo is checked first, so content that carries both a request and an
            // appointment is treated as REQUEST_INFO.
            linkedContentType = when {
                content.requestInfo != null -> LinkedContentType.REQUEST_INFO
                content.appointmentInfo != null -> LinkedContentType.APPOINTMENT_INFO
                else -> LinkedContentType.NONE
            }
        }

        override fun fillViews(content: UiContent) {
            super.fillViews(content)

            fun contentString(@StringRes labelResId: Int) = itemView.context.getString(labelResId)

            // This first pass picks the chip and date from the typology; the second pass below may
            // then overwrite them from the linked content. For example, APPOINTMENT content with
            // request info first gets the confirmed chip, which is then replaced by a request
            // chip, and its date is hidden.
            when (content.typology) {
                TypologyEnum.APPOINTMENT -> {
                    setChipLabel(contentString(R.string.chip_confirmed), R.color.chip_accepted_text, R.color.chip_accepted_bg)
                    // The safe cast yields null unless the content object is itself a
                    // UiAppointmentInfo.Accepted, and in that case the date row is hidden.
                    setAppointmentInfo(content as? UiAppointmentInfo.Accepted)
                }
                TypologyEnum.PRESCRIPTION -> {
                    setAppointmentInfo(null)
                    if (content is UiPrescriptionResponse)
                        setChipLabel(contentString(R.string.chip_request_accepted), R.color.chip_accepted_text, R.color.chip_accepted_bg)
                    else
                        setChipLabel(contentString(R.string.chip_prescription_received), R.color.chip_in_progress_text, R.color.chip_in_progress_bg)
                }
                TypologyEnum.CERTIFICATE -> {
                    setChipLabel(contentString(R.string.chip_request_accepted), R.color.chip_accepted_text, R.color.chip_accepted_bg)
                    setAppointmentInfo(null)
                }
                TypologyEnum.PRESCRIPTION_REJECTED, TypologyEnum.CERTIFICATE_REJECTED -> {
                    setChipLabel(contentString(R.string.chip_request_rejected), R.color.chip_rejected_text, R.color.chip_rejected_bg)
                    setAppointmentInfo(null)
                }
                else -> {
                    if (content.isBookable) {
                        setChipLabel(contentString(R.string.chip_book_appointment), R.color.chip_in_progress_text, R.color.chip_in_progress_bg)
                        setAppointmentInfo(null)
                    } else {
                        setChipLabel(null)
                        setAppointmentInfo(null)
                    }
                }
            }

            // Runs after the typology pass, so the linked content has the last word on the chip
            // and the date row.
            when (linkedContentType) {
                LinkedContentType.REQUEST_INFO -> {
                    setAppointmentInfo(null)
                    // requestInfo was non-null when fillData chose REQUEST_INFO for this same
                    // content; accepted and rejected responses get their own chips, and a request
                    // with no response shows the performed chip.
                    content.requestInfo?.apply {
                        when {
                            hasResponse && isAccepted ->
                                setChipLabel(contentString(R.string.chip_request_accepted), R.color.chip_accepted_text, R.color.chip_accepted_bg)
                            hasResponse && !isAccepted ->
                                setChipLabel(contentString(R.string.chip_request_rejected), R.color.chip_rejected_text, R.color.chip_rejected_bg)
                            else ->
                                setChipLabel(contentString(R.string.chip_request_performed), R.color.chip_requested_text, R.color.chip_requested_bg)
                        }
                    }
                }
                // Accepted shows the chip and the date, and Cancelled shows only the chip. Any
                // other state hides the date and keeps the chip from the typology pass.
                LinkedContentType.APPOINTMENT_INFO -> with(content.appointmentInfo) {
                    when (this) {
                        is UiAppointmentInfo.Accepted -> {
                            setChipLabel(R.string.accepted, R.color.chip_accepted_text, R.color.chip_accepted_bg)
                            setAppointmentInfo(this)
                        }
                        is UiAppointmentInfo.Cancelled -> {
                            setChipLabel(R.string.canceled, R.color.chip_canceled_text, R.color.chip_canceled_bg)
                            setAppointmentInfo(null)
                        }
                        else -> setAppointmentInfo(null)
                    }
                }
                // With nothing linked, the typology pass alone decides the chip and the date row.
                LinkedContentType.NONE -> {
                }
            }
        }

        override fun fillAttachmentIcon(attachmentsCount: Int) {
            if (attachmentsCount > 0) {
                linkedContentAttachmentIcon.visible()
                // The icon is built from fixed grey and white colours plus the count. A count of 0
                // or less hides the view instead, so a recycled row never shows a stale icon.
                val icon = attachmentIconCache.getIcon(Color.GRAY, Color.WHITE, attachmentsCount)
                linkedContentAttachmentIcon.setImageDrawable(icon)
            } else {
                linkedContentAttachmentIcon.gone()
            }
        }

        /**
         * Resolves the string resource and hands the text to the overload below.
         */
        private fun setChipLabel(@StringRes labelResId: Int, @ColorRes textColorResId: Int? = null, @ColorRes backgroundColorResId: Int? = null) {
            setChipLabel(itemView.context.getString(labelResId), textColorResId, backgroundColorResId)
        }

        /**
         * A null label hides the chip and clears its text. When a colour id is null, the chip
         * keeps the colour it already had, since that colour is not reset.
         */
        private fun setChipLabel(label: String? = null, @ColorRes textColorResId: Int? = null, @ColorRes backgroundColorResId: Int? = null) {
            if (label == null) {
                linkedContentLabel.gone()
                linkedContentLabel.text = null
            } else {
                linkedContentLabel.visible()
                linkedContentLabel.text = label
                textColorResId?.let { linkedContentLabel.setTextColor(ContextCompat.getColor(itemView.context, it)) }
                backgroundColorResId?.let { linkedContentLabel.chipColor = ContextCompat.getColor(itemView.context, it) }
            }
        }

        /**
         * A null appointment hides the calendar icon and the date and clears the date text, so a
         * recycled row shows no earlier appointment.
         */
        private fun setAppointmentInfo(appointment: UiAppointmentInfo.Accepted?) {
            if (appointment == null) {
                linkedContentCalendarIcon.gone()
                linkedContentDateTime.gone()
                linkedContentDateTime.text = null
            } else {
                linkedContentCalendarIcon.visible()
                linkedContentDateTime.visible()
                val appointmentColor = ContextCompat.getColor(itemView.context, R.color.blue)
                // The builder starts empty, so all three start indices are 0 and each span covers
                // the whole short date-time: blue, underlined and bold.
                val string = SpannableStringBuilder().apply {
                    val semiboldStart = length
                    val underlineStart = length
                    val appointmentColorStart = length
                    append(appointment.appointmentDateTimeShort)
                    setSpan(ForegroundColorSpan(appointmentColor), appointmentColorStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    setSpan(UnderlineSpan(), underlineStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    setSpan(StyleSpan(Typeface.BOLD), semiboldStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                // Wraps the builder in an immutable SpannedString before it is set as the view's
                // text.
                linkedContentDateTime.text = SpannedString(string)
            }
        }
    }

    /**
     * type holds the layout resource id used both as the view type and for inflation.
     */
    sealed class Item(val type: Int) {

        data class Header(val date: String) : Item(layoutResId) {

            companion object {
                val layoutResId = R.layout.layout_header
            }

            override fun sameItem(other: Item): Boolean {
                return super.sameItem(other) && other is Header && date == other.date
            }
        }

        /**
         * The layout depends on hasExtraInfo, so if that flag changes for the same id, the type
         * changes, sameItem fails, and DiffUtil treats the row as removed and re-inserted.
         */
        data class Content(val content: UiContent) : Item(
            if (content.hasExtraInfo) extraLayoutResId
            else baseLayoutResId
        ) {

            companion object {
                val baseLayoutResId = R.layout.simple_layout_content
                val extraLayoutResId = R.layout.extra_layout_content
            }

            override fun sameItem(other: Item): Boolean {
                return super.sameItem(other) && other is Content && content.id == other.content.id
            }

            override fun sameContent(other: Item): Boolean {
                return super.sameContent(other) && other is Content && content.sameContent(other.content)
            }
        }

        /**
         * The base check only compares types, and subclasses add their own identity check on top
         * of it.
         */
        open fun sameItem(other: Item): Boolean {
            return type == other.type
        }

        /**
         * Uses data-class equality; Content also requires UiContent.sameContent, so both checks
         * must pass.
         */
        open fun sameContent(other: Item): Boolean {
            return this == other
        }
    }

    /**
     * Swipe flags default to 0, so holders that pass none cannot be swiped.
     */
    abstract class ItemHolder<T : Item>(view: View, swipeFlags: Int = 0) : SwipeRevealHolder<T>(view, swipeFlags)
}
