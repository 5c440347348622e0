/*
 * Dialog that lists the drugs a patient can request and opens a detail dialog for the tapped drug.
 * The list is filled from requestViewModel.drugs, and each emitted list is diffed into the
 * adapter. drugsList is lateinit, so bindViews must assign it before setupUiBehavior uses it.
 */
package it.alriro.request.drugs

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.components.VerticalItemDivider
import it.alriro.database.Identifier
import it.alriro.request.BaseRequestDialog

class RequestDrugsDialog : BaseRequestDialog(DIALOG_TAG, R.layout.fragment_request_drugs) {
    private lateinit var drugsList: RecyclerView
    private val drugsAdapter = DrugsAdapter()

    override fun View.bindViews() {
        drugsList = findViewById(R.id.drugs_list)
    }

    override fun setupUiBehavior() {
        drugsList.adapter = drugsAdapter
        drugsList.addItemDecoration(VerticalItemDivider(resources, 8))
        // A tap opens the selected-drug dialog for this dialog's patient and the tapped drug.
        drugsAdapter.setOnClickListener { drug ->
            RequestSelectedDrugDialog.newInstance(patientId, drug)
                .show(parentFragmentManager)
        }
    }

    override fun bindCollectors() {
        requestViewModel.drugs
            .collectWhenStarted(viewLifecycleOwner) {
                // submitList diffs the new list against the current one off the main thread and
                // updates only the changed rows.
                drugsAdapter.submitList(it)
            }
    }

    companion object {
        private const val DIALOG_TAG = "tag.requestDrug"

        fun newInstance(patientId: Identifier): RequestDrugsDialog {
            return RequestDrugsDialog().apply {
                arguments = Bundle().apply {
                    // The patient id is stored as a serialized string in the arguments bundle, so
                    // it survives recreation of the fragment.
                    putString("extra.patient.id", patientId.serialize())
                }
            }
        }
    }
}
