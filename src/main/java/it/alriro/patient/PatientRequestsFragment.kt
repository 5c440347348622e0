/*
 * Shows a patient's requests in a filterable list and turns the user's gestures into calls on a
 * view model shared with the host activity. Once the view exists, the fragment binds the list,
 * wires its listeners, starts collecting the view model's flows for the view's lifecycle, and then
 * asks for a first fetch. Each flow emission is passed straight to the list. Item taps, linked
 * request or appointment taps and swipe options open bottom sheet dialogs that carry the patient
 * id and name.
 */
package it.alriro.patient

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import it.alriro.viewmodel.PatientPrescriptionViewModel
import it.alriro.viewmodel.support.ContentType
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.koin.core.parameter.parametersOf

class PatientRequestsFragment : Fragment(), AppFragment {

    /**
     * Assigned in bindViews, so any listener or collector that touches it before onViewCreated
     * would throw.
     */
    private lateinit var patientRequestList: FilterableContentList

    /**
     * requireArguments throws if the fragment was built without arguments, so instances should
     * come from newInstance.
     */
    private val partialPatientId: Identifier by lazy { Identifier.patientId(requireArguments()) }
    /**
     * Null when newInstance was given a null name, and that null is passed on to every dialog.
     */
    private val patientName: String? by lazy { requireArguments().getString("extra.patient.name") }
    /**
     * Scoped to the activity, so fragments in the same activity share one instance, and the id
     * parameter only matters when that instance is first created.
     */
    private val patientViewModel: PatientPrescriptionViewModel by activityViewModel { parametersOf(partialPatientId) }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_patient_requests, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The order matters: the list must be bound before listeners and collectors use it, and it
        // is wired before the fetch is requested.
        bindViews(view)

        setupUiBehavior()

        bindCollectors()

        patientViewModel.fetch()
    }

    private fun bindViews(view: View) {
        patientRequestList = view.findViewById(R.id.patient_request_list)
    }

    private fun setupUiBehavior() {
        patientRequestList.setOnRefreshListener { patientViewModel.fetch() }
        patientRequestList.setOnArchivedContentsToggleClickListener { patientViewModel.toggleArchivedContentsVisibility() }
        patientRequestList.setOnFilterToggleClickListener { patientViewModel.toggleUnreadFilter() }

        // A swipe opens the options dialog, whose archive and read toggles go back to the view
        // model.
        patientRequestList.setOnSwipeButtonClicked(this::onOptionButtonClickedForContent)
        patientRequestList.setOnItemClickListener(this::openBottomSheetContentDialog)
        // Both listeners pick an openBottomSheetLinkedContentDialog overload by their parameter
        // type, so request and appointment links open different dialog kinds.
        patientRequestList.setOnRequestInfoClickedListener(this::openBottomSheetLinkedContentDialog)
        patientRequestList.setOnAppointmentInfoClickedListener(this::openBottomSheetLinkedContentDialog)
    }

    private fun bindCollectors() {
        // Collecting against the view lifecycle, not the fragment's own, ties updates to this view
        // instance and not to one left over after onDestroyView.
        val lifecycleOwner = viewLifecycleOwner

        with(patientViewModel) {

            isLoadingContents.collectWhenStarted(lifecycleOwner, ::onLoadingStateChanged)
            genericContents.collectWhenStarted(lifecycleOwner, ::onGenericPrescriptionRequestListChanged)
            archivedContentToggleStatus.collectWhenStarted(lifecycleOwner, ::onArchivedContentToggleStatusChanged)
            unreadContentsFilterStatus.collectWhenStarted(lifecycleOwner, ::onUnreadContentToggleStatusChanged)
        }
    }

    private fun onLoadingStateChanged(data: UiLoading) {
        patientRequestList.setLoadingState(data)
    }

    private fun onGenericPrescriptionRequestListChanged(data: List<UiContentGrouping>) {
        patientRequestList.submitContents(data)
    }

    private fun onArchivedContentToggleStatusChanged(data: UiArchivedContentToggleStatus) {
        patientRequestList.setArchivedContentsToggleStatus(data)
    }

    private fun onUnreadContentToggleStatusChanged(data: UiUnreadContentFilterStatus) {
        patientRequestList.setUnreadContentsToggleStatus(data)
    }

    private fun onOptionButtonClickedForContent(content: UiContent) {
        openBottomSheetDialog(content)
    }

    private fun openBottomSheetDialog(content: UiContent) {
        BottomSheetContentOptionsDialog(requireContext(), content)
            .setOnToggleArchiveClicked(this::toggleArchiveContentStatus)
            .setOnToggleReadClicked(this::toggleReadContentStatus)
            .show()
    }

    private fun openBottomSheetContentDialog(content: UiContent) {
        // The dialog gets the view model's patientId rather than the value read from the
        // arguments.
        BottomSheetContentDialog.contentDialog(content.id, ContentType.REQUEST, patientViewModel.patientId, patientName).show { childFragmentManager }
    }

    private fun openBottomSheetLinkedContentDialog(requestInfo: UiRequestInfo) {
        BottomSheetContentDialog.requestDialog(requestInfo.id, patientViewModel.patientId, patientName).show { childFragmentManager }
    }

    private fun openBottomSheetLinkedContentDialog(appointmentInfo: UiAppointmentInfo) {
        BottomSheetContentDialog.appointmentDialog(appointmentInfo.id, patientViewModel.patientId, patientName).show { childFragmentManager }
    }

    private fun toggleArchiveContentStatus(content: UiContent) {
        patientViewModel.toggleArchiveContentStatus(content)
    }

    private fun toggleReadContentStatus(content: UiContent) {
        patientViewModel.toggleReadContentStatus(content)
    }

    /**
     * Opens the same request dialog as tapping an item, but from a raw content id string instead
     * of a UiContent.
     */
    override fun handleIntent(contentId: String) {
        BottomSheetContentDialog.contentDialog(contentId, ContentType.REQUEST, patientViewModel.patientId, patientName).show { childFragmentManager }
    }


    companion object {
        fun newInstance(patientId: Identifier, patientName: String?): Fragment {
            return PatientRequestsFragment().apply {
                arguments = Bundle().apply {
                    // The id is stored under this key as its serialized string, while the name key
                    // matches the one that patientName reads back.
                    putString("extra.patient.id", patientId.serialize())
                    putString("extra.patient.name", patientName)
                }
            }
        }
    }


}
