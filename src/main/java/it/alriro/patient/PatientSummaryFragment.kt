/*
 * Shows a patient's summary as a pull-to-refresh list backed by a view model that is shared with
 * the host activity and keyed by the patient identifier from the fragment arguments. Once the view
 * exists, the views are looked up, then the adapter and click handlers are wired, then two
 * view-model flows are collected. Summary items are passed to the adapter, and the loading flag
 * drives the refresh spinner. Tapping the fiscal code copies it to the clipboard, tapping its
 * barcode opens a dialog, and swiping asks the view model to fetch again.
 */
package it.alriro.patient

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import it.alriro.AppFragment
import it.alriro.MainApplication
import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.patientId
import it.alriro.components.BarcodeDialog
import it.alriro.database.Identifier
import it.alriro.ui.UiLoading
import it.alriro.ui.UiPatientSummary
import it.alriro.viewmodel.PatientViewModel

import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.koin.core.parameter.parametersOf

class PatientSummaryFragment : Fragment(), AppFragment {

    /**
     * Lazy so the arguments are read on first use, after the fragment has them; requireArguments
     * throws if the fragment was created without arguments.
     */
    private val partialPatientId by lazy { Identifier.patientId(requireArguments()) }
    private lateinit var patientSummaryList: RecyclerView
    private lateinit var summarySwipeRefreshLayout: SwipeRefreshLayout
    /**
     * Scoped to the host activity, so other fragments there get the same instance; the identifier
     * parameter is only needed when that instance is first created.
     */
    private val patientViewModel: PatientViewModel by activityViewModel { parametersOf(partialPatientId) }
    private val patientSummaryAdapter = PatientSummaryAdapter()

    companion object {
        // Stores the identifier in serialized form so it can be rebuilt from the arguments after
        // the fragment is recreated.
        fun newInstance(patientId: Identifier): Fragment = PatientSummaryFragment().apply {
            arguments = bundleOf(
                "extra.patient.id" to patientId.serialize(),
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_patient_summary, container, false)
    }

    /**
     * Order matters: the lateinit views must be bound before the other two steps read them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        setupUiBehavior()
        bindCollectors()
    }

    private fun bindViews(view: View) {
        summarySwipeRefreshLayout = view.findViewById(R.id.patient_summary_list_swipe_refresh)
        patientSummaryList = view.findViewById(R.id.patient_summary_list)
    }

    private fun setupUiBehavior() {
        patientSummaryList.adapter = patientSummaryAdapter
        // Adds the navigation bar height to the bottom padding so the last items can scroll clear
        // of the bar.
        patientSummaryList.setPadding(
            patientSummaryList.paddingLeft,
            patientSummaryList.paddingTop,
            patientSummaryList.paddingRight,
            patientSummaryList.paddingBottom + MainApplication.navBarSize
        )

        patientSummaryAdapter.setOnFiscalCodeViewClickListener { ui ->
            val text = ui.value
            val data = ClipData.newPlainText(ui.title, text)
            val clipboardManager = ContextCompat.getSystemService(requireContext(), ClipboardManager::class.java)
            // If no clipboard service is returned, nothing is copied but the toast below can still
            // appear.
            clipboardManager?.setPrimaryClip(data)

            // show toast only on Android 12L (API 32) and below
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                Toast.makeText(
                    context,
                    R.string.copied_to_clipboard,
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }

        patientSummaryAdapter.setOnFiscalCodeBarcodeClickListener { ui ->
            val barcodeDialog = BarcodeDialog.newInstance(ui.value)
            barcodeDialog.show { childFragmentManager }
        }

        summarySwipeRefreshLayout.setOnRefreshListener {
            patientViewModel.fetch()
        }
    }

    private fun bindCollectors() {
        // Collection is tied to the view's lifecycle owner rather than the fragment's, so it
        // follows the views it updates.
        patientViewModel.summaryInfo.collectWhenStarted(
            lifecycleOwner = viewLifecycleOwner,
            whenCollected = ::onSummaryInfoChanged,
        )

        patientViewModel.isLoadingSummary.collectWhenStarted(
            lifecycleOwner = viewLifecycleOwner,
            whenCollected = ::onLoadingStateChanged,
        )
    }

    private fun onSummaryInfoChanged(data: List<UiPatientSummary>) {
        patientSummaryAdapter.submitSummary(data)
    }

    private fun onLoadingStateChanged(data: UiLoading) {
        // Follows the view model's flag rather than the swipe, so the spinner stops when loading
        // ends.
        summarySwipeRefreshLayout.isRefreshing = data.isLoading
    }

}
