/*
 * Shows one patient's contents in a filterable list and opens bottom-sheet dialogs for individual
 * items. The patient id and name are read from the fragment arguments written by newInstance, and
 * the id is passed to a Koin-provided PatientContentViewModel. User actions on the list are
 * forwarded to the view model. The view model's loading state, grouped contents, archived toggle
 * state and unread filter state are collected back into the same list. Item, request and
 * appointment taps, as well as handleIntent, open BottomSheetContentDialog variants in the child
 * fragment manager.
 */
package it.alriro.patient

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.VisibleForTesting
import androidx.fragment.app.Fragment
import it.alriro.AppFragment
import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.components.BottomSheetContentDialog
import it.alriro.components.BottomSheetContentOptionsDialog
import it.alriro.components.FilterableContentList
import it.alriro.database.Identifier
import it.alriro.patientId
import it.alriro.ui.UiAppointmentInfo
import it.alriro.ui.UiArchivedContentToggleStatus
import it.alriro.ui.UiContent
import it.alriro.ui.UiContentGrouping
import it.alriro.ui.UiLoading
import it.alriro.ui.UiRequestInfo
import it.alriro.ui.UiUnreadContentFilterStatus
import it.alriro.viewmodel.PatientContentViewModel
import it.alriro.viewmodel.support.ContentType
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class PatientContentsFragment : Fragment(), AppFragment {

    /**
     * Built from the fragment arguments by Identifier.patientId on first access. requireArguments
     * throws if the fragment was created without arguments, so instances should come from
     * newInstance.
     */
    private val partialPatientId by lazy {
        Identifier.patientId(requireArguments())
    }
    /**
     * May be null, because newInstance accepts a null name and stores it as is. The value is
     * passed unchanged to every dialog.
     */
    private val patientName by lazy {
        requireArguments().getString("extra.patient.name")
    }

    private lateinit var patientContentList: FilterableContentList

    /**
     * Lazy like the argument fields, so the arguments are read only when the view model is first
     * used, which is in onViewCreated.
     */
    private val patientViewModel: PatientContentViewModel by viewModel {
        parametersOf(partialPatientId)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_patient_contents, container, false)
    }

    /**
     * Order matters. bindViews sets the lateinit list that setupUiBehavior and the collectors use.
     * The collectors are registered before fetch is called, so updates triggered by the first
     * fetch reach a bound list.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        setupUiBehavior()
        bindCollectors()

        patientViewModel.fetch()
    }

    private fun bindViews(view: View) {
        patientContentList = view.findViewById(R.id.patient_content_list)
    }

    private fun setupUiBehavior() {
        // Pull-to-refresh calls the same fetch as the initial load.
        patientContentList.setOnRefreshListener {
            patientViewModel.fetch()
        }
        patientContentList.setOnArchivedContentsToggleClickListener {
            patientViewModel.toggleArchivedContentsVisibility()
        }
        patientContentList.setOnFilterToggleClickListener {
            patientViewModel.toggleUnreadFilter()
        }
        patientContentList.setOnSwipeButtonClicked(this::onOptionButtonClickedForContent)
        patientContentList.setOnItemClickListener(this::openBottomSheetContentDialog)
        // This line and the next call different openBottomSheetLinkedContentDialog overloads,
        // chosen by the listener's parameter type (UiRequestInfo or UiAppointmentInfo).
        patientContentList.setOnRequestInfoClickedListener(this::openBottomSheetLinkedContentDialog)
        patientContentList.setOnAppointmentInfoClickedListener(this::openBottomSheetLinkedContentDialog)
    }

    /**
     * Each flow is collected with viewLifecycleOwner rather than the fragment itself, so
     * collection follows the view's lifecycle, which is shorter than the fragment's.
     */
    private fun bindCollectors() {
        patientViewModel.isLoadingContents.collectWhenStarted(
            lifecycleOwner = viewLifecycleOwner,
            whenCollected = this::onLoadingStateChanged,
        )
        patientViewModel.genericContents.collectWhenStarted(
            lifecycleOwner = viewLifecycleOwner,
            whenCollected = this::onGenericContentListChanged,
        )
        patientViewModel.archivedContentToggleStatus.collectWhenStarted(
            lifecycleOwner = viewLifecycleOwner,
            whenCollected = this::onArchivedContentToggleStatusChanged
        )
        patientViewModel.unreadContentsFilterStatus.collectWhenStarted(
            lifecycleOwner = viewLifecycleOwner,
            whenCollected = this::onUnreadContentToggleStatusChanged
        )
    }

    /**
     * This callback and the next three pass view model state to the list without changing it. They
     * are public only so tests can call them directly.
     */
    @VisibleForTesting
    fun onLoadingStateChanged(data: UiLoading) {
        patientContentList.setLoadingState(data)
    }

    @VisibleForTesting
    fun onGenericContentListChanged(data: List<UiContentGrouping>) {
        patientContentList.submitContents(data)
    }

    @VisibleForTesting
    fun onArchivedContentToggleStatusChanged(data: UiArchivedContentToggleStatus) {
        patientContentList.setArchivedContentsToggleStatus(data)
    }

    @VisibleForTesting
    fun onUnreadContentToggleStatusChanged(data: UiUnreadContentFilterStatus) {
        patientContentList.setUnreadContentsToggleStatus(data)
    }

    @VisibleForTesting
    fun onOptionButtonClickedForContent(content: UiContent) {
        openBottomSheetDialog(content)
    }

    /**
     * The archive and read toggles call the view model functions directly with the dialog's
     * content.
     */
    private fun openBottomSheetDialog(content: UiContent) {
        BottomSheetContentOptionsDialog(requireContext(), content)
            .setOnToggleArchiveClicked(patientViewModel::toggleArchiveContentStatus)
            .setOnToggleReadClicked(patientViewModel::toggleReadContentStatus)
            .show()
    }

    @VisibleForTesting
    fun openBottomSheetContentDialog(content: UiContent) {
        // Uses the view model's patientId, not partialPatientId, together with the PATIENT_GENERIC
        // content type.
        BottomSheetContentDialog.contentDialog(
            contentId = content.id,
            contentType = ContentType.PATIENT_GENERIC,
            patientId = patientViewModel.patientId,
            patientName = patientName
        ).show { childFragmentManager }
    }

    private fun openBottomSheetLinkedContentDialog(requestInfo: UiRequestInfo) {
        BottomSheetContentDialog.requestDialog(
            contentId = requestInfo.id,
            patientId = patientViewModel.patientId,
            patientName = patientName
        ).show { childFragmentManager }
    }

    private fun openBottomSheetLinkedContentDialog(appointmentInfo: UiAppointmentInfo) {
        BottomSheetContentDialog.appointmentDialog(
            contentId = appointmentInfo.id,
            patientId = patientViewModel.patientId,
            patientName = patientName
        ).show { childFragmentManager }
    }

    /**
     * Opens the same dialog as an item tap, but takes a raw content id string instead of a
     * UiContent.
     */
    override fun handleIntent(contentId: String) {
        BottomSheetContentDialog.contentDialog(
            contentId = contentId,
            contentType = ContentType.PATIENT_GENERIC,
            patientId = patientViewModel.patientId,
            patientName = patientName
        ).show { childFragmentManager }
    }

    companion object {
        /**
         * Writes the two argument keys that partialPatientId and patientName read. The id is
         * stored in the form produced by Identifier.serialize.
         */
        fun newInstance(patientId: Identifier, patientName: String?): Fragment = PatientContentsFragment().apply {
            arguments = Bundle().apply {
                putString("extra.patient.id", patientId.serialize())
                putString("extra.patient.name", patientName)
            }
        }
    }

}
