/*
 * Full-screen sheet that offers three request types for one patient and opens the matching request
 * dialog when one is tapped. A caller builds it with newInstance, which stores the serialized
 * patient id in the arguments. The id is read lazily, only when a button is first clicked.
 * bindViews must have assigned the lateinit button fields before setupUiBehavior attaches the
 * click handlers.
 */
package it.alriro.request

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import it.alriro.R
import it.alriro.components.FullScreenBottomSheetDialog
import it.alriro.components.ThemeConstraintLayout
import it.alriro.components.setOnClickListener
import it.alriro.database.Identifier
import it.alriro.patientId
import it.alriro.request.certificates.RequestCertificatesDialog
import it.alriro.request.drugs.RequestDrugsDialog
import it.alriro.request.visits.RequestVisitDialog

class PerformRequestDialog : FullScreenBottomSheetDialog() {

    companion object {
        private const val DIALOG_TAG = "tag.performRequest"
        fun newInstance(patientId: Identifier) : PerformRequestDialog{
            val fragment = PerformRequestDialog()
            fragment.arguments = Bundle().apply {
                putString("extra.patient.id", patientId.serialize())
            }
            return fragment
        }
    }

    override val layoutResId = R.layout.perform_request_dialog

    private val patientId: Identifier by lazy {
        Identifier.patientId(requireArguments())
    }

    private lateinit var contentRoot : ThemeConstraintLayout

    private lateinit var requestDrugsButton: View
    private lateinit var requestVisitButton: View
    private lateinit var requestCertificateButton: View


    override fun View.bindViews() {
        contentRoot = findViewById(R.id.content_root)
        requestDrugsButton = findViewById(R.id.request_drugs_button)
        requestVisitButton = findViewById(R.id.request_visit_button)
        requestCertificateButton = findViewById(R.id.request_certificate_button)
    }


    override fun setupUiBehavior() {
        requestDrugsButton.setOnClickListener(800) { openRequestDrugs() }
        requestVisitButton.setOnClickListener(800) { openRequestVisit() }
        requestCertificateButton.setOnClickListener(800) { openRequestCertificate() }

    }

    /**
     * Each child dialog goes to parentFragmentManager, so it is shown beside this sheet rather
     * than nested inside it.
     */
    private fun openRequestDrugs(){
        val dialog = RequestDrugsDialog.newInstance(patientId)
        dialog.show(parentFragmentManager)
    }

    private fun openRequestVisit(){
        val dialog = RequestVisitDialog.newInstance(patientId)
        dialog.show(parentFragmentManager)
    }

    private fun openRequestCertificate(){
        val dialog = RequestCertificatesDialog.newInstance(patientId)
        dialog.show(parentFragmentManager)
    }


    fun show(fragmentManagerProvider: () -> FragmentManager) {
        // Any exception the provider throws is swallowed, and the dialog is simply not shown.
        val supportFragmentManager = runCatching { fragmentManagerProvider() }.getOrNull() ?: return
        show(supportFragmentManager)
    }

    private fun show(supportFragmentManager: FragmentManager) {
        // A fixed tag identifies this sheet in the fragment manager, whichever show overload is
        // used.
        show(supportFragmentManager, DIALOG_TAG)
    }

}
