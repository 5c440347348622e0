/*
 * Lists the visits that can be requested and opens the details dialog for the one tapped. Each
 * emission of the view model's visits flow, collected while the view is started, replaces the
 * adapter's list. A tap passes that UiVisit and patientId to
 * RequestSelectedVisitDialog.newInstance.
 */
package it.alriro.request.visits

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.components.VerticalItemDivider
import it.alriro.database.Identifier
import it.alriro.request.BaseRequestDialog

class RequestVisitDialog :
    BaseRequestDialog(
        DIALOG_TAG,
        R.layout.fragment_request_visits
    )
{

    private lateinit var visitsList: RecyclerView
    private val visitsAdapter = VisitsAdapter()


    override fun View.bindViews() {
        visitsList = findViewById(R.id.visits_list)
    }

    override fun setupUiBehavior() {
        visitsList.adapter = visitsAdapter
        visitsList.addItemDecoration(VerticalItemDivider(resources, 8))
        // Shown through parentFragmentManager, so the new dialog is a sibling of this one rather
        // than its child.
        visitsAdapter.setOnClickListener { visit ->
            RequestSelectedVisitDialog.newInstance(patientId, visit).show(parentFragmentManager)
        }
    }

    override fun bindCollectors() {
        requestViewModel.visits.collectWhenStarted(viewLifecycleOwner) { visitsAdapter.submitList(it) }
    }

    companion object {
        private const val DIALOG_TAG = "tag.requestVisit"

        fun newInstance(patientId: Identifier): RequestVisitDialog {
            val dialog = RequestVisitDialog()
            dialog.arguments = Bundle().apply {
                // Only the patient is known at this point; the visit id is added later by
                // RequestSelectedVisitDialog.newInstance.
                putString("extra.patient.id", patientId.serialize())
            }
            return dialog
        }
    }
}
