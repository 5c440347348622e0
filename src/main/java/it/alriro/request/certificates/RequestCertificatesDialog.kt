/*
 * Lists certificate categories for one patient and opens a follow-up request dialog for the
 * certificate the user taps. setupUiBehavior uses certificatesList, so bindViews must have run
 * before it. The adapter lives as long as the fragment, and each emission of the view model's
 * category flow replaces its list while the view lifecycle is started.
 */
package it.alriro.request.certificates

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.components.VerticalItemDivider
import it.alriro.database.Identifier
import it.alriro.request.BaseRequestDialog

class RequestCertificatesDialog : BaseRequestDialog(DIALOG_TAG, R.layout.fragment_request_certificates) {

    override fun View.bindViews() {
        certificatesList = findViewById(R.id.certificates_list)
    }

    override fun setupUiBehavior() {
        certificatesList.adapter = certificatesAdapter
        certificatesList.addItemDecoration(VerticalItemDivider(resources, 8))
        // Custom certificates open the custom-certificate dialog and all others open the base one;
        // both get the same patient id and the tapped certificate. Each is shown on the parent's
        // fragment manager rather than as a child of this dialog.
        certificatesAdapter.setOnClickListener { certificate ->
            if (certificate.isCustom) {
                val dialog = RequestSelectedCustomCertificateDialog.newInstance(patientId, certificate)
                dialog.show(parentFragmentManager)
            } else {
                val dialog = RequestSelectedBaseCertificateDialog.newInstance(patientId, certificate)
                dialog.show(parentFragmentManager)
            }
        }
    }

    override fun bindCollectors() {
        // Collection is tied to the view lifecycle, and each emission is diffed against the
        // current list rather than redrawn in full.
        requestViewModel.certificatesCategories.collectWhenStarted(viewLifecycleOwner) { certificates ->
            certificatesAdapter.submitList(certificates)
        }
    }

    private lateinit var certificatesList: RecyclerView

    /**
     * This is created with the fragment, not with its view, so a recreated view gets the same
     * adapter attached again in setupUiBehavior.
     */
    private val certificatesAdapter = CertificatesAdapter()

    companion object {
        private const val DIALOG_TAG = "tag.requestCertificate"

        fun newInstance(
            patientId: Identifier,
        ) = RequestCertificatesDialog().apply {
            arguments = Bundle().apply {
                // The patient id is stored in serialized string form under the same key that the
                // selected-certificate dialogs write.
                putString("extra.patient.id", patientId.serialize())
            }
        }
    }
}
