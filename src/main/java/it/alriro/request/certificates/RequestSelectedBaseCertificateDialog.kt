/*
 * Requests one non-custom certificate. The dialog finds that certificate by id in the view model's
 * certificate list, shows its description and optional explanation, and collects free-text
 * details. The confirm button is enabled only when the certificate has been found and the details
 * are not blank. Both edits to the details and each certificate emission re-run that check.
 * Confirming sends the certificate and the details to the view model along with completion and
 * error callbacks. Only the id travels in the arguments, so the full certificate always comes from
 * the flow.
 */
package it.alriro.request.certificates

import android.os.Bundle
import android.view.View
import android.widget.TextView
import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.database.Identifier
import it.alriro.request.BaseRequestDialog
import it.alriro.request.certificates.components.FormDataTextAreaComponent
import it.alriro.ui.UiCertificate
import it.alriro.showErrorMessage

class RequestSelectedBaseCertificateDialog : BaseRequestDialog(DIALOG_TAG, R.layout.fragment_request_selected_base_certificate) {

    override fun View.bindViews() {
        certificateTypeName = findViewById(R.id.certificate_type_name)
        certificateTypeInfoIcon = findViewById(R.id.info_icon)
        certificateTypeExplanation = findViewById(R.id.certificate_type_explanation)
        detailsEditText = findViewById(R.id.details_edit_text)
    }

    override fun setupUiBehavior() {
        detailsEditText.populateViews(getString(R.string.details_hint))
        detailsEditText.valueChangeDelay = 0L
        detailsEditText.onValueChanged = { updateConfirmButtonState() }
        contentRoot.setOnConfirmClicked { onRequestConfirmed() }
    }

    override fun bindCollectors() {
        requestViewModel.certificates.collectWhenStarted(viewLifecycleOwner) { certs ->
            bindCertificates(certs)
        }
    }

    private fun bindCertificates(certificates: List<UiCertificate>) {
        // If an emission lacks the id, nothing changes and any earlier selection is kept.
        certificates.firstOrNull { it.id == certificateId }
            ?.let(::setSelectedCertificate)
    }

    private fun setSelectedCertificate(value: UiCertificate?) {
        selectedCertificate = value
        certificateTypeName.text = value?.certificateDescription

        certificateTypeExplanation.text = value?.explanation
        // A null certificate gives a null explanation, which counts as blank, so the text and its
        // icon are hidden together under the same rule.
        certificateTypeExplanation.visibility = if(!value?.explanation.isNullOrBlank()) View.VISIBLE else View.GONE
        certificateTypeInfoIcon.visibility = if(!value?.explanation.isNullOrBlank()) View.VISIBLE else View.GONE

        updateConfirmButtonState()
    }

    private fun updateConfirmButtonState() {
        // For example, details of "   " are blank, so the button stays disabled even after the
        // certificate is found.
        val enabled = selectedCertificate != null && !detailsEditText.value.isNullOrBlank()
        contentRoot.setConfirmEnabled(enabled)
    }

    /**
     * This is lazy, so it is first read when a certificate list is bound. It throws if the
     * argument is missing, and newInstance always sets it.
     */
    private val certificateId: String by lazy { requireNotNull(requireArguments().getString(CERTIFICATE_ID)) }

    private lateinit var certificateTypeName: TextView
    private lateinit var certificateTypeInfoIcon: View
    private lateinit var certificateTypeExplanation: TextView
    private lateinit var detailsEditText: FormDataTextAreaComponent

    /**
     * This stays null until an emitted list contains certificateId.
     */
    private var selectedCertificate: UiCertificate? = null

    private fun onRequestConfirmed() {
        // This relies on confirm being enabled only once selectedCertificate is set; otherwise
        // requireNotNull throws.
        requestViewModel.requestBaseCertificate(
            requireNotNull(selectedCertificate),
            detailsEditText.value,
            ::onRequestCompleted,
            { showErrorMessage(it) }
        )
    }

    companion object {
        private const val DIALOG_TAG = "tag.requestSelectedBaseCertificate"
        private const val CERTIFICATE_ID = "extra.certificate.id"

        fun newInstance(
            patientId: Identifier,
            certificate: UiCertificate,
        ) = RequestSelectedBaseCertificateDialog().apply {
            arguments = Bundle().apply {
                putString("extra.patient.id", patientId.serialize())
                // Only the id is stored, and the dialog looks the certificate up again from the
                // view model.
                putString(CERTIFICATE_ID, certificate.id)
            }
        }
    }
}
