/*
 * Shows a full-screen bottom sheet that lists one content item's attachments, reports taps and
 * long presses to caller-supplied listeners, and shows each attachment's download progress.
 * newInstance stores the ids in the arguments, and onCreate reads them back. They are the
 * parameters for the activity-scoped ContentViewModel, whose content flow fills the adapter. A
 * download receiver, registered in onCreate and unregistered in onDestroy, sends percentages to
 * the adapter. The adapter keeps them by attachment id and refreshes only the matching row.
 */
package it.alriro.components

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import it.alriro.AttachmentDownloadReceiver
import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.database.Identifier
import it.alriro.patientIdOrNull
import it.alriro.ui.UiAttachment
import it.alriro.viewmodel.ContentViewModel
import it.alriro.viewmodel.support.ContentType
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.koin.core.parameter.parametersOf

class AttachmentPickerDialog : FullScreenBottomSheetDialog() {

    private lateinit var contentRoot: ThemeConstraintLayout

    private lateinit var attachmentsList: RecyclerView
    private val attachmentsAdapter = AttachmentsPickerAdapter()

    private lateinit var contentType: ContentType
    private lateinit var contentId: String
    private var patientId: Identifier? = null

    /**
     * The parameters come from fields set in onCreate, so this view model must not be read before
     * onCreate has run, or the lateinit fields throw.
     */
    private val contentViewModel by activityViewModel<ContentViewModel> {
        parametersOf(patientId, contentType, contentId)
    }

    private var onAttachmentSelected: (UiAttachment) -> Unit = {}
    private var onAttachmentLongClicked: (UiAttachment) -> Unit = {}

    /**
     * The receiver is created when onCreate first registers it. Its callback sends each attachment
     * id and percentage to the adapter.
     */
    private val attachmentDownloadReceiver: AttachmentDownloadReceiver by lazy {
        AttachmentDownloadReceiver(this::updateDownloadStatus)
    }

    override val layoutResId: Int = R.layout.dialog_attachment_picker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        patientId = Identifier.patientIdOrNull(requireArguments())
        // requireNotNull throws IllegalArgumentException when the dialog was created without the
        // arguments that newInstance writes.
        contentId =
            requireNotNull(requireArguments().getString("extra.content.id"))
        contentType =
            ContentType.fromId(
                requireNotNull(requireArguments().getString("extra.content.type"))
            )
        // Registering here and unregistering in onDestroy ties the receiver to the fragment's
        // lifetime rather than its view's, so progress updates keep arriving across view
        // recreation.
        attachmentDownloadReceiver.register(requireContext())
    }

    override fun onDestroy() {
        attachmentDownloadReceiver.unregister(requireContext())
        super.onDestroy()
    }

    override fun View.bindViews() {
        contentRoot = findViewById(R.id.content_root)
        attachmentsList = findViewById(R.id.attachments_list)
    }

    override fun setupUiBehavior() {
        attachmentsList.adapter = attachmentsAdapter
    }

    override fun bindCollectors() {
        contentViewModel.content
            .collectWhenStarted(this) {
                // A null content clears the list instead of keeping stale rows.
                attachmentsAdapter.submitList(it?.attachments ?: emptyList())
            }
    }

    fun show(fragmentManagerProvider: () -> FragmentManager?) {
        // runCatching swallows any exception the provider throws. A failure or a null manager
        // means the dialog is simply not shown.
        runCatching { fragmentManagerProvider() }
            .getOrNull()
            ?.show()
    }

    private fun FragmentManager.show() {
        show(this, DIALOG_TAG)
    }

    /**
     * Returns the dialog itself so the two setters can be chained after newInstance.
     */
    fun setOnAttachmentSelected(listener: (UiAttachment) -> Unit): AttachmentPickerDialog {
        onAttachmentSelected = listener
        return this
    }

    fun setOnAttachmentLongClicked(listener: (UiAttachment) -> Unit): AttachmentPickerDialog {
        onAttachmentLongClicked = listener
        return this
    }

    private fun updateDownloadStatus(attachmentId: String, percentage: Int) {
        attachmentsAdapter.updateDownloadStatus(attachmentId, percentage)
    }

    private inner class AttachmentsPickerAdapter :
        ListAdapter<UiAttachment, AttachmentsPickerAdapter.Holder>(AttachmentsDiffer) {

        /**
         * Kept apart from the submitted list, so progress survives list resubmissions and row
         * rebinding. An attachment with no entry shows 0.
         */
        private val downloadState = HashMap<String, Int>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.attachment_picker_item_layout, parent, false)
            )
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(getItem(position))
        }

        override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
            // The base implementation ignores payloads and does the full bind. Progress is then
            // applied again from downloadState.
            super.onBindViewHolder(holder, position, payloads)
            holder.updatePercentage()
        }

        /**
         * Stores the value first, then scans linearly for the row. For example, with rows for ids
         * a, b and c, an update of b to 40 stores 40 and notifies index 1. An id that is not in
         * the list is only stored, and it shows once such a row is bound.
         */
        fun updateDownloadStatus(attachmentId: String, percentage: Int) {
            downloadState[attachmentId] = percentage
            (0 until itemCount)
                .indexOfFirst { getItem(it).attachmentId == attachmentId }
                .takeIf { it >= 0 }
                ?.let {
                    notifyItemChanged(it, PAYLOAD_DOWNLOAD_PERCENTAGE)
                }
        }

        inner class Holder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener,
            View.OnLongClickListener {

            /**
             * Set in bind before the row is shown, so the click handlers always have an item to
             * pass on.
             */
            private lateinit var item: UiAttachment

            private val progressButton: ProgressButton = view.findViewById(R.id.progress_button)

            init {
                view.setOnClickListener(800L, this)
                view.setOnLongClickListener(this)
            }

            fun bind(attachment: UiAttachment) {
                item = attachment
                progressButton.text = attachment.remoteFileName
                updatePercentage()
            }

            override fun onClick(v: View) {
                onAttachmentSelected(item)
            }

            override fun onLongClick(v: View): Boolean {
                onAttachmentLongClicked(item)
                // Returning true consumes the long press, so a click is not also delivered for the
                // same gesture.
                return true
            }

            fun updatePercentage() {
                // Reads the shared map by the bound item's id, which is why bind and the payload
                // path both call it.
                progressButton.progress = downloadState[item.attachmentId] ?: 0
            }
        }
    }

    private object AttachmentsDiffer : DiffUtil.ItemCallback<UiAttachment>() {

        override fun areItemsTheSame(oldItem: UiAttachment, newItem: UiAttachment): Boolean =
            oldItem.contentId == newItem.contentId

        override fun areContentsTheSame(oldItem: UiAttachment, newItem: UiAttachment): Boolean =
            oldItem == newItem
    }

    companion object {

        private const val DIALOG_TAG = "tag.attachmentPicker"

        /**
         * Passed to notifyItemChanged so that a progress change goes through the payload overload.
         */
        private const val PAYLOAD_DOWNLOAD_PERCENTAGE = "payload.downloadPercentage"

        fun newInstance(
            patientId: Identifier?,
            contentType: ContentType,
            contentId: String
        ): AttachmentPickerDialog {
            return AttachmentPickerDialog().apply {
                arguments = Bundle().apply {
                    // These keys must match the ones read in onCreate. Content id and type are
                    // mandatory there, while a missing patient id is stored as null.
                    putString("extra.patient.id", patientId?.serialize())
                    putString("extra.content.id", contentId)
                    putString("extra.content.type", contentType.id)
                }
            }
        }
    }
}
