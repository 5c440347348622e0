/*
 * Shows one custom certificate, picked by its id, as a form built from the certificate's form data
 * entries, then sends the answers. The ids travel in the fragment arguments, while the certificate
 * itself comes from the view model's certificates flow. Assigning the certificate rebuilds the
 * form. Each form component calls back into one shared pass that sets visibility and the confirm
 * state. Confirming gathers each component's response and passes them, with the certificate, to
 * the view model.
 */
package it.alriro.request.certificates

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.database.Identifier
import it.alriro.request.BaseRequestDialog
import it.alriro.request.certificates.components.FormDataBaseComponent
import it.alriro.request.certificates.components.FormDataDateComponent
import it.alriro.request.certificates.components.FormDataLabelComponent
import it.alriro.request.certificates.components.FormDataSelectComponent
import it.alriro.request.certificates.components.FormDataTextAreaComponent
import it.alriro.request.certificates.components.FormDataTextComponent
import it.alriro.showErrorMessage
import it.alriro.ui.UiCertificate
import it.alriro.ui.UiFormDataEntry

class RequestSelectedCustomCertificateDialog : BaseRequestDialog(
    tag = DIALOG_TAG,
    layoutResId = R.layout.fragment_request_selected_custom_certificate
) {

    companion object {
        private const val DIALOG_TAG = "tag.requestSelectedCustomCertificate"

        /**
         * Only the certificate id is stored, so the dialog has to find the certificate again in
         * the certificates flow.
         */
        fun newInstance(patientId: Identifier, certificate: UiCertificate) =
            RequestSelectedCustomCertificateDialog().apply {
                arguments = Bundle().apply {
                    putString("extra.patient.id", patientId.serialize())
                    putString("extra.certificate.id", certificate.id)
                }
            }
    }

    /**
     * Read once on first access; requireNotNull throws if the argument was never set.
     */
    private val certificateId: String by lazy {
        requireNotNull(requireArguments().getString("extra.certificate.id"))
    }

    /**
     * The setter writes to the views, so it must not run before bindViews has set the lateinit
     * fields. Skipping a value equal to the current one means the form is not rebuilt when an
     * equal certificate is emitted again. Rebuilding would clear the entered input. Setting null
     * clears the description and empties the form.
     */
    private var selectedCertificate: UiCertificate? = null
        set(value) {
            if (field != value) {
                field = value
                certificateTypeName.text = value?.certificateDescription
                customComponentsContainer.populate(value?.formData ?: emptyList())
            }
        }

    private lateinit var certificateTypeName: TextView
    private lateinit var customComponentsContainer: ViewGroup

    override fun View.bindViews() {
        certificateTypeName = findViewById(R.id.certificate_type_name)
        customComponentsContainer = findViewById(R.id.custom_components_container)
    }

    override fun setupUiBehavior() {
        contentRoot.setOnConfirmClicked {
            onRequestConfirmed()
        }
    }

    override fun bindCollectors() {
        requestViewModel.certificates.collectWhenStarted(viewLifecycleOwner, ::bindCertificates)
    }

    private fun bindCertificates(certificates: List<UiCertificate>) {
        // If the id is missing from the list, the current certificate and its form stay unchanged.
        certificates.find { it.id == certificateId }?.also { certificate ->
            selectedCertificate = certificate
        }
    }

    private fun ViewGroup.populate(formData: List<UiFormDataEntry>) {
        removeAllViews()
        formData.map { item ->
            when (item.type) {
                UiFormDataEntry.UiFormDataType.TEXT -> FormDataTextComponent(context).bind(item)
                UiFormDataEntry.UiFormDataType.TEXTAREA -> FormDataTextAreaComponent(context).bind(item)
                UiFormDataEntry.UiFormDataType.SELECT -> FormDataSelectComponent(context).bind(item)
                // Only the date component also receives the parent fragment manager.
                UiFormDataEntry.UiFormDataType.DATE -> FormDataDateComponent(context).bind(item, parentFragmentManager)
                UiFormDataEntry.UiFormDataType.LABEL -> FormDataLabelComponent(context).bind(item)
            }
        }.forEach {
            (it as FormDataBaseComponent).onValueChanged = ::updateFormState
            this@populate.addView(it)
        }
        // This runs after every rebuild. With an empty list, the loop finds nothing and confirm
        // ends up enabled.
        updateFormState()
    }

    /**
     * This is rebuilt from the container children on every access and skips any child that is not
     * a form component.
     */
    private val formDataComponents: List<FormDataBaseComponent>
        get() = customComponentsContainer.children
            .filterIsInstance<FormDataBaseComponent>()
            .toList()

    // Confirm stays enabled only while every component is valid.
    private fun updateFormState() {
        // The list is read once, so every isVisible and isValid call gets the same components.
        val components = formDataComponents
        var isValid = true
        for (view in components) {
            // require throws for a non-View component and smart-casts so visibility can be set.
            require(view is View)
            view.visibility = if (view.isVisible(components)) View.VISIBLE else View.GONE
            // After the first failure, later isValid calls are skipped, but the loop keeps
            // updating visibility. Hidden components are still checked for validity.
            if (isValid && !view.isValid(components)) {
                isValid = false
            }
        }
        contentRoot.setConfirmEnabled(isValid)
    }

    private fun onRequestConfirmed() {
        // Null responses are dropped; the order follows the container's children.
        val formDataResponse = formDataComponents.mapNotNull { it.response }
        // requireNotNull throws if confirm is pressed before any certificate was found.
        requestViewModel.requestCustomCertificate(
            requireNotNull(selectedCertificate),
            formDataResponse,
            ::onRequestCompleted,
            { showErrorMessage(it) }
        )
    }

}
