/*
 * Shows one content item in a bottom sheet, with an optional patient: a request, an appointment, a
 * next appointment, or any other ContentType. The factory functions write the patient id, patient
 * name, content id and content type into the arguments bundle, and the lazy properties read them
 * back, so nothing that uses them may run before the arguments are set. onCreate starts the fetch,
 * and bindCollectors sends the content and permission flows into two handlers. Both handlers
 * recompute the repeat-request icon, because either flow may emit first. From the loaded content
 * the sheet renders HTML or plain text and wires the booking, calendar, cancel and attachment
 * buttons, with attachment download progress coming from a broadcast receiver.
 */
package it.alriro.components

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.CalendarContract
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentManager
import co.touchlab.kermit.Logger
import it.alriro.AttachmentDownloadReceiver
import it.alriro.R
import it.alriro.calendar.RequestAppointmentActivity
import it.alriro.collectWhenStarted
import it.alriro.database.Identifier
import it.alriro.database.TypologyEnum
import it.alriro.patientIdOrNull
import it.alriro.request.certificates.RequestSelectedBaseCertificateDialog
import it.alriro.request.certificates.RequestSelectedCustomCertificateDialog
import it.alriro.request.drugs.RequestSelectedDrugDialog
import it.alriro.request.visits.RequestSelectedVisitDialog
import it.alriro.showErrorMessage
import it.alriro.ui.UiAppointmentInfo
import it.alriro.ui.UiAttachment
import it.alriro.ui.UiCertificate
import it.alriro.ui.UiCertificateResponse
import it.alriro.ui.UiContent
import it.alriro.ui.UiDrug
import it.alriro.ui.UiDrugResponse
import it.alriro.ui.UiPrescriptionResponse
import it.alriro.ui.UiVisit
import it.alriro.ui.UiVisitResponse
import it.alriro.utils.PlatformAttachment
import it.alriro.viewmodel.AppointmentCalendarViewModel
import it.alriro.viewmodel.ContentViewModel
import it.alriro.viewmodel.GenericDeadlineCalendarViewModel
import it.alriro.viewmodel.PatientViewModel
import it.alriro.viewmodel.VaccinationCampaignCalendarViewModel
import it.alriro.viewmodel.support.ContentType
import java.io.File
import java.util.Calendar
import java.util.Date
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class BottomSheetContentDialog : BaseBottomSheetDialog(UiMode.HalfLight) {

    companion object {
        /**
         * Tag under which every instance is added, and which the private show looks up to detect
         * an instance already on screen.
         */
        private const val DIALOG_TAG = "tag.bottomSheetContent"

        /**
         * Generic factory where the caller picks the content type; the other factories fix it to
         * LINKED_REQUEST, LINKED_APPOINTMENT or NEXT_APPOINTMENT.
         */
        fun contentDialog(
            contentId: String,
            contentType: ContentType,
            patientId: Identifier? = null,
            patientName: String? = null
        ): BottomSheetContentDialog {
            return newInstance(contentType, contentId, patientId, patientName)
        }

        fun requestDialog(
            contentId: String,
            patientId: Identifier? = null,
            patientName: String? = null
        ): BottomSheetContentDialog {
            return newInstance(ContentType.LINKED_REQUEST, contentId, patientId, patientName)
        }

        fun appointmentDialog(
            contentId: String,
            patientId: Identifier? = null,
            patientName: String? = null
        ): BottomSheetContentDialog {
            return newInstance(ContentType.LINKED_APPOINTMENT, contentId, patientId, patientName)
        }

        fun nextAppointmentDialog(
            contentId: String,
            patientId: Identifier? = null,
            patientName: String? = null
        ): BottomSheetContentDialog {
            return newInstance(ContentType.NEXT_APPOINTMENT, contentId, patientId, patientName)
        }

        /**
         * Every factory ends here, and the bundle keys must match the ones the lazy properties
         * read. The content type is stored by its id and restored with ContentType.fromId. A null
         * patient id is stored as a null string.
         */
        private fun newInstance(
            contentType: ContentType,
            contentId: String,
            patientId: Identifier?,
            patientName: String?
        ): BottomSheetContentDialog {
            return BottomSheetContentDialog().apply {
                arguments = Bundle().also {
                    it.putString("extra.patient.id", patientId?.serialize())
                    it.putString("extra.patient.name", patientName)
                    it.putString("extra.content.id", contentId)
                    it.putString("extra.content.type", contentType.id)
                }
            }
        }
    }

    /**
     * Koin receives the lazy argument properties as parameters, so the first access to this view
     * model also reads and validates the arguments.
     */
    private val contentViewModel: ContentViewModel by viewModel {
        parametersOf(patientId, contentType, contentId)
    }

    /**
     * Null when no patient id was passed; then no permission flow is collected and the repeat icon
     * stays hidden.
     */
    private val patientViewModel: PatientViewModel? by lazy {
        patientId?.let { getViewModel<PatientViewModel> { parametersOf(it) } }
    }

    private val patientId: Identifier? by lazy {
        Identifier.patientIdOrNull(requireArguments())
    }

    private val patientName: String? by lazy {
        requireArguments().getString("extra.patient.name")
    }

    private val contentId: String by lazy {
        // Throws if the arguments lack a content id; every factory in the companion sets one.
        requireNotNull(requireArguments().getString("extra.content.id"))
    }

    private val contentType: ContentType by lazy {
        ContentType.fromId(requireNotNull(requireArguments().getString("extra.content.type")))
    }

    override val layoutResId: Int
        get() = R.layout.bottom_sheet_content_dialog

    override val heightPercentage: Float
        get() = 0.85f

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment is created. Only RESULT_OK closes this sheet and shows the success page;
     * any other result leaves the sheet open.
     */
    private val startRequestAppointmentActivity =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                dismiss()
                val dialog = SuccessPage.newInstance(
                    title = getString(R.string.request_sent),
                    message = getString(R.string.request_sent_message),
                )
                dialog.show(parentFragmentManager)
            }
        }

    /**
     * Assigned in bindViews; touching any of these before then throws, and onDestroyView relies on
     * messageWebView having been bound.
     */
    private lateinit var requestIcon: View
    private lateinit var closeButton: View

    private lateinit var dateLabel: TextView
    private lateinit var titleLabel: TextView
    private lateinit var messageLabelContainer: ScrollView
    private lateinit var messageLabel: TextView
    private lateinit var messageWebView: android.webkit.WebView
    private lateinit var openAttachmentsButton: ProgressButton
    private lateinit var cancelAppointmentButton: View
    private lateinit var addAppointmentButton: View
    private lateinit var reservationButton: View

    /**
     * Lazy, so the same receiver instance is registered in onViewCreated and unregistered in
     * onDestroyView; it reports progress through updateDownloadStatus.
     */
    private val attachmentDownloadReceiver by lazy { AttachmentDownloadReceiver(::updateDownloadStatus) }

    /**
     * Latest values from the permission flow and the content flow; updateRepeatRequestButtonState
     * needs both, so each is kept here until the other arrives.
     */
    private var patientCanPerformRequests: Boolean = false
    private var content: UiContent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Same style that getTheme returns.
        setStyle(STYLE_NORMAL, R.style.RoundedBottomSheetDialogTheme)

        // The result is not returned here; it arrives through the content flow collected in
        // bindCollectors.
        contentViewModel.fetch()
    }

    override fun getTheme(): Int {
        return R.style.RoundedBottomSheetDialogTheme
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Paired with the unregister in onDestroyView, so the receiver only updates the button
        // while the view exists.
        attachmentDownloadReceiver.register(requireContext())
    }

    override fun onDestroyView() {
        attachmentDownloadReceiver.unregister(requireContext())

        // The WebView is destroyed before super.onDestroyView runs.
        messageWebView.destroy()

        super.onDestroyView()
    }

    override fun View.bindViews() {
        requestIcon = findViewById(R.id.icon_left)
        closeButton = findViewById(R.id.icon_right)
        dateLabel = findViewById(R.id.date_label)
        titleLabel = findViewById(R.id.title_label)
        messageLabelContainer = findViewById(R.id.message_label_container)
        messageLabel = findViewById(R.id.message_label)
        messageWebView = findViewById(R.id.message_webview)
        openAttachmentsButton = findViewById(R.id.open_attachments_button)
        cancelAppointmentButton = findViewById(R.id.cancel_appointment_button)
        addAppointmentButton = findViewById(R.id.add_appointment_button)
        reservationButton = findViewById(R.id.reservation_button)
    }

    override fun setupUiBehavior() {
        closeButton.setOnClickListener(800L) {
            dismiss()
        }
    }

    private fun startAppointmentActivity(content: UiContent) {
        // Passing 0 as the animation resources disables the transition. API 34 and later use
        // overrideActivityTransition for both opening and closing; older versions use
        // overridePendingTransition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            requireActivity().overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0)
            requireActivity().overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            requireActivity().overridePendingTransition(0, 0)
        }

        val intent = getRequestAppointmentIntent(content)
        startRequestAppointmentActivity.launch(intent)
    }

    private fun getRequestAppointmentIntent(content: UiContent): Intent {
        // Picks the calendar view model that RequestAppointmentActivity will use: GENERIC_DEADLINE
        // and VACCINATION_CAMPAIGN_DEADLINE get their own qualifiers, and any other typology falls
        // back to the appointment calendar.
        val qualifier = when (content.typology) {
            TypologyEnum.GENERIC_DEADLINE ->
                GenericDeadlineCalendarViewModel.QUALIFIER.value
            TypologyEnum.VACCINATION_CAMPAIGN_DEADLINE ->
                VaccinationCampaignCalendarViewModel.QUALIFIER.value
            else ->
                AppointmentCalendarViewModel.QUALIFIER.value
        }

        return RequestAppointmentActivity.getIntent(
            context = requireContext(),
            viewModelQualifier = qualifier,
            patientId = patientId,
            contentId = contentId
        )
    }

    override fun bindCollectors() {
        contentViewModel.content.collectWhenStarted(this, ::onContentChanged)
        contentViewModel.genericError.collectWhenStarted(this, this::showErrorMessage)
        // Skipped entirely when there is no patient, leaving patientCanPerformRequests false.
        patientViewModel?.canPerformRequests?.collectWhenStarted(this, ::onCanPerformRequestChanged)
    }

    internal fun onContentChanged(content: UiContent?) {
        // A null emission is ignored, so whatever content was shown before stays on screen.
        if (content == null) return

        this.content = content

        setUiContentData(content)

        // Calendar and cancel buttons are only touched for appointment content; for other content
        // they keep their layout state.
        if (content is UiAppointmentInfo) {
            setAppointmentData(content)
        }

        updateRepeatRequestButtonState()
    }

    internal fun onCanPerformRequestChanged(data: Boolean) {
        patientCanPerformRequests = data
        updateRepeatRequestButtonState()
    }

    private fun updateRepeatRequestButtonState() {
        // Copied to a local val so the smart cast to UiPrescriptionResponse works on the mutable
        // property.
        val content = content
        // The icon appears only when both conditions hold. For example, if permission is true but
        // the content is a UiAppointmentInfo, the icon is hidden and disabled.
        if (patientCanPerformRequests && content is UiPrescriptionResponse) {
            requestIcon.isEnabled = true
            requestIcon.visibility = View.VISIBLE

            requestIcon.setOnClickListener(800L) {
                repeatRequest(content)
            }

        } else {
            requestIcon.isEnabled = false
            requestIcon.visibility = View.GONE
        }
    }

    private fun setAppointmentData(appointment: UiAppointmentInfo?) {
        // canBeAddedToCalendar being true is treated as implying an Accepted appointment; require
        // throws IllegalArgumentException otherwise.
        if (appointment?.canBeAddedToCalendar == true) {
            require(appointment is UiAppointmentInfo.Accepted)

            addAppointmentButton.visibility = View.VISIBLE
            addAppointmentButton.setOnClickListener(800L) {
                addEventToCalendar(appointment)
            }

            // The cancel listener is attached even when the button is hidden because the
            // appointment was not booked by the user.
            cancelAppointmentButton.visibility = if (appointment.isBookedFromUser) {
                View.VISIBLE
            } else {
                View.GONE
            }
            cancelAppointmentButton.setOnClickListener(800L) {
                cancelAppointment(appointment)
            }
        } else {
            // Listeners are cleared as well as hidden, so a view that was set up for earlier
            // content cannot act on stale data.
            addAppointmentButton.visibility = View.GONE
            addAppointmentButton.setOnClickListener(null)

            cancelAppointmentButton.visibility = View.GONE
            cancelAppointmentButton.setOnClickListener(null)
        }
    }

    private fun addEventToCalendar(appointment: UiAppointmentInfo.Accepted) {
        // The title comes back through a callback, so the intent is built and launched inside it.
        contentViewModel.getAppointmentTitle(appointment) { title ->
            val actualStartDate = Calendar.getInstance().apply {
                time = Date(appointment.appointmentBeginFromEpoch)
            }

            val actualEndDate = Calendar.getInstance().apply {
                time = Date(appointment.appointmentEndFromEpoch)
            }

            val intent = Intent(Intent.ACTION_INSERT).apply {
                data = CalendarContract.Events.CONTENT_URI
                putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, actualStartDate.timeInMillis)
                putExtra(CalendarContract.EXTRA_EVENT_END_TIME, actualEndDate.timeInMillis)
                putExtra(CalendarContract.Events.TITLE, title)
            }

            // ActivityNotFoundException means no installed app handles inserting a calendar event;
            // the user gets a toast instead of a crash.
            try {
                requireContext().startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    requireContext(),
                    R.string.no_calendar_app_installed,
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
    }

    private fun cancelAppointment(appointment: UiAppointmentInfo.Accepted) {
        // Nothing is cancelled unless the user confirms; "no" just closes the alert.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.warning)
            .setMessage(R.string.cancel_appointment_message)
            .setPositiveButton(R.string.yes) { _, _ ->
                contentViewModel.cancelAppointment(appointment, ::onAppointmentCanceled)
            }
            .setNegativeButton(R.string.no, null)
            .show()
    }

    internal fun onAppointmentCanceled() {
        // The sheet is dismissed first, so the success alert is built on the activity rather than
        // on this fragment.
        dismiss()

        AlertDialog.Builder(requireActivity())
            .setTitle(R.string.success)
            .setMessage(R.string.cancel_appointment_success)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun repeatRequest(content: UiPrescriptionResponse) {
        // Without a patient nothing happens, and the sheet is not dismissed.
        val patientId = patientId ?: return

        // Each response type is rebuilt as a single selectable item and opened in its matching
        // request dialog. Any other UiPrescriptionResponse subtype opens nothing, but the sheet is
        // still dismissed below.
        if (content is UiDrugResponse) {
            val drug = UiDrug.unique(
                patientGuid = patientId.guid,
                prescriptionCode = content.prescriptionCode,
                packs = content.packagesNumber
            )

            RequestSelectedDrugDialog.newInstance(
                patientId = patientId,
                drug = drug
            ).show(parentFragmentManager)
        } else if (content is UiVisitResponse) {
            val visit = UiVisit.unique(
                patientGuid = patientId.guid,
                prescriptionCode = content.prescriptionCode
            )

            RequestSelectedVisitDialog.newInstance(
                patientId = patientId,
                visit = visit
            ).show(parentFragmentManager)
        } else if (content is UiCertificateResponse) {
            val certificate = UiCertificate.unique(
                patientGuid = patientId.guid,
                certificateType = content.certificateType,
                isCustom = content.isCustom,
                description = content.certificateDescription
            )

            // Custom and base certificates use different request dialogs, though both receive the
            // same UiCertificate.
            if (content.isCustom) {
                RequestSelectedCustomCertificateDialog.newInstance(
                    patientId = patientId,
                    certificate = certificate
                ).show(parentFragmentManager)
            } else {
                RequestSelectedBaseCertificateDialog.newInstance(
                    patientId = patientId,
                    certificate = certificate
                ).show(parentFragmentManager)
            }
        }

        dismiss()
    }

    private fun setUiContentData(content: UiContent) {
        // The date and time strings are formatted together through the full_date_time_label
        // resource.
        dateLabel.text = getString(R.string.full_date_time_label, content.dateString, content.timeString)
        titleLabel.text = content.fullTitle.toString()

        // Setup booking feature
        setupReservationButton(content)

        // Setup content text
        if (content.isHtml) {
            // The HTML path hides the scrolling text label and shows the WebView; the else branch
            // does the reverse.
            messageLabelContainer.visibility = View.GONE
            messageWebView.visibility = View.VISIBLE

            val htmlString = content.content.toString()
            // The HTML is Base64-encoded (Kotlin toByteArray uses UTF-8) and loaded with the
            // "base64" encoding, so characters such as '#' or '%' in the markup are not treated as
            // URL syntax.
            val base64String = Base64.encodeToString(htmlString.toByteArray(), Base64.NO_PADDING)
            // JavaScript, database and DOM storage are all switched on for the rendered content;
            // safe browsing is set only on API 26 and later, where the setting exists.
            messageWebView.settings.javaScriptEnabled = true
            messageWebView.settings.databaseEnabled = true
            messageWebView.settings.domStorageEnabled = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                messageWebView.settings.safeBrowsingEnabled = true
            }
            messageWebView.loadData(base64String, "text/html", "base64")

        } else {
            messageLabelContainer.visibility = View.VISIBLE
            messageWebView.visibility = View.GONE

            // Non-HTML content is converted to styled text; null content leaves the label with
            // null text.
            messageLabel.text = content.content?.toSpannedString(requireContext())
        }

        // Setup attachments
        setAttachmentsData(content.attachments)

    }

    private fun setupReservationButton(content: UiContent) {
        reservationButton.visibility = if (content.isBookable) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // The booking listener is attached even when the button is hidden because the content is
        // not bookable.
        reservationButton.setOnClickListener(800L) {
            startAppointmentActivity(content)
        }
    }

    private fun setAttachmentsData(attachments: List<UiAttachment>) {
        // With no attachments the button is hidden and its click listener cleared.
        if (attachments.isEmpty()) {

            openAttachmentsButton.visibility = View.GONE
            openAttachmentsButton.setOnClickListener(null)

        } else {
            openAttachmentsButton.visibility = View.VISIBLE

            // The count is both the plural quantity and the format argument; for example, 3
            // attachments selects the plural form for 3 and inserts 3 into it.
            openAttachmentsButton.text = resources.getQuantityString(
                R.plurals.open_attachments,
                attachments.size,
                attachments.size
            )

            // A single attachment opens directly. With more, the picker opens and loads the list
            // itself from patientId, contentType and contentId. A long press does the same but
            // passes forceDownload = true.
            openAttachmentsButton.setOnClickListener(800L) {
                if (attachments.size == 1) {
                    openAttachment(attachments.first())
                } else {
                    showAttachmentPickerDialog()
                }
            }
            openAttachmentsButton.setOnLongClickListener {
                if (attachments.size == 1) {
                    openAttachment(attachments.first(), true)
                } else {
                    showAttachmentPickerDialog()
                }
                true
            }
        }
    }

    private fun showAttachmentPickerDialog() {
        // The picker's selections are routed back into openAttachment, with a long click again
        // forcing a download.
        AttachmentPickerDialog.newInstance(
            patientId,
            contentType,
            contentId
        ).apply {
            setOnAttachmentSelected {
                openAttachment(it)
            }
            setOnAttachmentLongClicked {
                openAttachment(it, true)
            }
        }.show { childFragmentManager }
    }

    private fun openAttachment(attachment: UiAttachment, forceDownload: Boolean = false) {
        // The view model decides whether a download is needed; these callbacks only reset the
        // progress and open the result.
        val onDownloadStarted = {
            onAttachmentDownloadStarted()
        }

        val onDownloadCompleted: (PlatformAttachment.Item) -> Unit = { file ->
            onAttachmentAvailable(file)
        }

        contentViewModel.getAttachment(
            attachment = attachment,
            forceDownload = forceDownload,
            onDownloadStarted = onDownloadStarted,
            onAttachmentAvailable = onDownloadCompleted
        )
    }

    private fun onAttachmentAvailable(attachment: PlatformAttachment.Item) {
        // Progress is reset before opening. Only the top-level MIME type is checked, so
        // "image/png" opens in the in-app viewer while "application/pdf" goes to an external app.
        openAttachmentsButton.progress = 0
        if (attachment.mimeType.split("/")[0] == "image") {
            showImage(attachment)
        } else {
            openFile(attachment)
        }
    }

    private fun onAttachmentDownloadStarted() {
        openAttachmentsButton.progress = 0
    }

    /**
     * Called by the receiver; the percentage is written to the button's progress as received.
     */
    internal fun updateDownloadStatus(attachmentId: String, percentage: Int) {
        Logger.d("Attachment download : $attachmentId | $percentage % ")

        openAttachmentsButton.progress = percentage
    }

    private fun openFile(attachment: PlatformAttachment.Item) {
        val localPath = attachment.absoluteLocalPath

        val fileType = attachment.mimeType

        val context = requireContext()
        // The authority is the package name plus ".provider". getUriForFile throws
        // IllegalArgumentException if no provider with that authority covers the file's directory.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.provider",
            File(localPath)
        )


        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI without
        // broader storage access.
        val fileIntent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, fileType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        try {
            context.startActivity(fileIntent)
        } catch (e: ActivityNotFoundException) {
            // Shown when no installed app can view this MIME type.
            Toast.makeText(context, "Nessuna applicazione installata può aprire questo tipo di file", Toast.LENGTH_SHORT).show()
        }

    }

    private fun showImage(attachment: PlatformAttachment.Item) {
        // Shown in childFragmentManager, so the viewer lives inside this sheet.
        MediaViewerContentDialog.newInstance(
            attachment = attachment
        ).show { childFragmentManager }
    }

    fun show(fragmentManagerProvider: () -> FragmentManager) {
        // Any exception thrown by the provider, such as when the fragment manager is not
        // available, is swallowed and nothing is shown.
        val manager = runCatching { fragmentManagerProvider() }
            .getOrNull()

        if (manager != null) {
            show(manager)
        }
    }

    private fun show(supportFragmentManager: FragmentManager) {
        val prev = supportFragmentManager.findFragmentByTag(DIALOG_TAG)

        // Shows a new instance when no fragment holds the tag, or when the existing one fails any
        // of the added, visible or in-layout checks.
        if (prev == null || !prev.isAdded || !prev.isVisible || !prev.isInLayout) {
            show(supportFragmentManager, DIALOG_TAG)
        }
    }
}
