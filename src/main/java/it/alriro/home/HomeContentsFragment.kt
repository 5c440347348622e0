/*
 * Shows a filterable home content list whose data comes from an abstract HomeContentViewModel that
 * subclasses supply. Contents are fetched once when the fragment is created and again on
 * pull-to-refresh. Once the view exists, four view-model streams are collected, and each value is
 * passed straight to the list. User actions go the other way: the toggles call view-model methods,
 * while taps on items, appointments and requests open bottom-sheet dialogs on the child fragment
 * manager.
 */
package it.alriro.home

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
import it.alriro.ui.UiAppointmentInfo
import it.alriro.ui.UiArchivedContentToggleStatus
import it.alriro.ui.UiContent
import it.alriro.ui.UiContentGrouping
import it.alriro.ui.UiLoading
import it.alriro.ui.UiRequestInfo
import it.alriro.ui.UiUnreadContentFilterStatus
import it.alriro.viewmodel.HomeContentViewModel
import it.alriro.viewmodel.support.ContentType

/**
 * The home contents fragment.
 */
abstract class HomeContentsFragment : Fragment(), AppFragment {

    /**
     * The home content view model.
     */
    abstract val homeContentViewModel: HomeContentViewModel

    /**
     * Assigned in bindViews, so reading it before onViewCreated throws
     * UninitializedPropertyAccessException; this is why the collectors are bound only after it is
     * set.
     */
    private lateinit var homeContentList: FilterableContentList

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fetching here rather than in onViewCreated means that recreating only the view, for
        // example when returning from the back stack, does not start another load; later reloads
        // come from the refresh listener.
        homeContentViewModel.fetch()
    }

    /**
     * Opens the content dialog for the content id received from an intent.
     */
    fun onIntentReceived(contentId: String) {
        // Opens the same GENERIC content dialog as tapping an item, using only the id.
        openBottomSheetContentDialog(contentId)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_home_contents, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: bindViews must run first because both later steps dereference
        // homeContentList.
        bindViews(view)
        setupUiBehavior()
        bindCollectors()
    }

    private fun bindViews(view: View) {
        homeContentList = view.findViewById(R.id.home_content_list)
    }

    private fun setupUiBehavior() {
        homeContentList.apply {
            setOnRefreshListener { homeContentViewModel.fetch() }
            setOnArchivedContentsToggleClickListener {
                homeContentViewModel.toggleArchivedContentsVisibility()
            }
            setOnFilterToggleClickListener { homeContentViewModel.toggleUnreadFilter() }
            // Swipe buttons open the options dialog instead of changing state directly, and the
            // archive and read toggles are wired from that dialog.
            setOnSwipeButtonClicked(::onOptionButtonClickedForContent)
            setOnItemClickListener { content -> openBottomSheetContentDialog(content.id) }
            // This line and the next pass the same overloaded name, and Kotlin picks each overload
            // from the listener's parameter type, so appointment taps reach the UiAppointmentInfo
            // version and request taps the UiRequestInfo version.
            setOnAppointmentInfoClickedListener(::openBottomSheetLinkedContentDialog)
            setOnRequestInfoClickedListener(::openBottomSheetLinkedContentDialog)
        }
    }

    private fun bindCollectors() {
        with(homeContentViewModel) {
            // Collection is tied to viewLifecycleOwner, whose lifecycle ends with the view,
            // because every handler writes into homeContentList, which belongs to that view.
            isLoadingContents.collectWhenStarted(viewLifecycleOwner, ::onLoadingStateChanged)
            genericContents.collectWhenStarted(viewLifecycleOwner, ::onGenericContentListChanged)
            archivedContentToggleStatus.collectWhenStarted(viewLifecycleOwner, ::onArchivedContentToggleStatusChanged)
            unreadContentsFilterStatus.collectWhenStarted(viewLifecycleOwner, ::onUnreadContentToggleStatusChanged)
        }
    }

    /**
     * Each handler below forwards the emitted value unchanged to the list; they are internal so
     * tests can call them without flows.
     */
    @VisibleForTesting
    internal fun onLoadingStateChanged(data: UiLoading) {
        homeContentList.setLoadingState(data)
    }

    @VisibleForTesting
    internal fun onGenericContentListChanged(data: List<UiContentGrouping>) {
        homeContentList.submitContents(data)
    }

    @VisibleForTesting
    internal fun onArchivedContentToggleStatusChanged(data: UiArchivedContentToggleStatus) {
        homeContentList.setArchivedContentsToggleStatus(data)
    }

    @VisibleForTesting
    internal fun onUnreadContentToggleStatusChanged(data: UiUnreadContentFilterStatus) {
        homeContentList.setUnreadContentsToggleStatus(data)
    }

    @VisibleForTesting
    internal fun onOptionButtonClickedForContent(content: UiContent) {
        openBottomSheetOptionsDialog(content)
    }

    private fun openBottomSheetOptionsDialog(content: UiContent) {
        // requireContext throws IllegalStateException if the fragment is not attached; the toggle
        // methods are passed as references, so the dialog supplies their arguments.
        BottomSheetContentOptionsDialog(requireContext(), content)
            .setOnToggleArchiveClicked(homeContentViewModel::toggleArchiveContentStatus)
            .setOnToggleReadClicked(homeContentViewModel::toggleReadContentStatus)
            .show()
    }

    /**
     * Protected so subclasses can open a content dialog for an id they get elsewhere; the type
     * passed here is always ContentType.GENERIC.
     */
    protected fun openBottomSheetContentDialog(contentId: String) {
        BottomSheetContentDialog
            .contentDialog(contentId, ContentType.GENERIC)
            .show { childFragmentManager }
    }

    /**
     * Opens a request dialog keyed by the linked request's own id, not by the id of the content
     * that contains it.
     */
    private fun openBottomSheetLinkedContentDialog(requestInfo: UiRequestInfo) {
        BottomSheetContentDialog
            .requestDialog(requestInfo.id)
            .show { childFragmentManager }
    }

    /**
     * Same pattern as the request overload, but it builds an appointment dialog from the
     * appointment's id.
     */
    private fun openBottomSheetLinkedContentDialog(appointmentInfo: UiAppointmentInfo) {
        BottomSheetContentDialog
            .appointmentDialog(appointmentInfo.id)
            .show { childFragmentManager }
    }
}
