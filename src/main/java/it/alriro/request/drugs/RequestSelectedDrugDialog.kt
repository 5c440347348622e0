/*
 * Shows a dialog that requests a prescription for one drug, given the drug id and initial quantity
 * in the fragment arguments. The view model's drug list supplies the matching drug, and its reason
 * list fills a spinner. The user adjusts the pack count, picks a reason and, when that reason
 * needs it, types details. Each change to the drug, quantity, reason or details recomputes whether
 * confirm is enabled, and confirming hands the current values to the view model.
 */
package it.alriro.request.drugs

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.database.Identifier
import it.alriro.database.PrescriptionReasonEnum
import it.alriro.request.BaseRequestDialog
import it.alriro.request.certificates.components.FormDataTextAreaComponent
import it.alriro.showErrorMessage
import it.alriro.ui.UiDrug

class RequestSelectedDrugDialog :
    BaseRequestDialog(DIALOG_TAG, R.layout.fragment_request_selected_drug) {

    private val drugId: String by lazy {
        // Throws if the arguments lack the id, so the dialog must be created through newInstance.
        requireNotNull(requireArguments().getString(EXTRA_DRUG_ID))
    }

    private val preloadedQuantity: Int? by lazy {
        // Bundle.getInt returns 0 when the key is absent, so in that case this holds 0 rather than
        // null.
        requireArguments().getInt(EXTRA_PRESCRIPTION_QUANTITY)
    }

    private lateinit var drugName: TextView
    private lateinit var quantityView: TextView
    private lateinit var decreaseQuantityView: View
    private lateinit var increaseQuantityView: View
    private lateinit var requestReasonSpinner: Spinner
    private lateinit var detailsEditText: FormDataTextAreaComponent

    /**
     * The setter writes to lateinit views, so it may only be assigned after bindViews has run.
     */
    private var selectedDrug: UiDrug? = null
        set(value) {
            field = value
            drugName.text = value?.drugDescription
            // The quantity is written here without the 1 to 10 clamp, so a preloaded 12 shows as
            // 12 until a button press clamps it.
            quantityView.text = (preloadedQuantity ?: value?.packs).toString()
            updateConfirmButtonState()
        }

    private var selectedQuantity: Long
        get() = quantityView.text.toString().toLongOrNull() ?: 1L
        set(value) {
            // Keeps the count within 1 to 10: pressing increase at 10 gives 11, stored as 10, and
            // pressing decrease at 1 gives 0, stored as 1.
            quantityView.text = value.coerceIn(1, 10).toString()
            updateConfirmButtonState()
        }

    /**
     * The adapter wraps this same list, so bindPrescriptionReasons refills it in place and then
     * notifies the adapter.
     */
    private val requestReasonList = ArrayList<PrescriptionReasonEnum>()
    private val requestReasonAdapter by lazy {
        RequestReasonAdapter(requireContext(), requestReasonList)
    }

    private val selectedReason: PrescriptionReasonEnum
        get() {
            val selectedIndex =
                requestReasonSpinner.selectedItemPosition.takeIf { it >= 0 && it < requestReasonSpinner.adapter.count }
            return selectedIndex?.let { requestReasonAdapter.getItem(it) } ?: PrescriptionReasonEnum.NOT_SELECTED
        }

    private val details: String
        get() = detailsEditText.value ?: ""

    override fun View.bindViews() {
        drugName = findViewById(R.id.drug_name)
        quantityView = findViewById(R.id.drug_quantity_counter)
        decreaseQuantityView = findViewById(R.id.decrease_button)
        increaseQuantityView = findViewById(R.id.increase_button)
        requestReasonSpinner = findViewById(R.id.request_reason_spinner)
        detailsEditText = findViewById(R.id.details_edit_text)
    }

    override fun setupUiBehavior() {
        decreaseQuantityView.setOnClickListener {
            selectedQuantity--
        }

        increaseQuantityView.setOnClickListener {
            selectedQuantity++
        }

        requestReasonSpinner.adapter = requestReasonAdapter

        contentRoot.setOnConfirmClicked {
            onRequestConfirmed()
        }

        // With no delay, the confirm button state follows every edit of the details.
        detailsEditText.valueChangeDelay = 0L
        detailsEditText.onValueChanged = {
            updateConfirmButtonState()
        }
    }

    override fun bindCollectors() {
        requestViewModel.drugs.collectWhenStarted(viewLifecycleOwner, ::bindDrug)
        requestViewModel.prescriptionReasons.collectWhenStarted(viewLifecycleOwner, ::bindPrescriptionReasons)
    }

    private fun bindDrug(drugs: List<UiDrug>) {
        // Emissions without the requested id leave the current drug unchanged.
        drugs.find { it.id == drugId }?.let { selectedDrug = it }
    }

    private fun bindPrescriptionReasons(prescriptionReasonEnum: List<PrescriptionReasonEnum>) {
        requestReasonList.clear()
        requestReasonList.addAll(prescriptionReasonEnum)
        requestReasonAdapter.notifyDataSetChanged()
        // Starts with no reason selected, so selectedReason yields NOT_SELECTED until the user
        // picks one.
        requestReasonSpinner.setSelection(-1)
        // The listener is replaced on every emission; both callbacks refresh the details field and
        // the confirm button.
        requestReasonSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                updateDetailsViewState()
                updateConfirmButtonState()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                updateDetailsViewState()
                updateConfirmButtonState()
            }

        }
    }

    private fun updateDetailsViewState() {
        // The details field is shown only for reasons that require details, and it gets that
        // reason's hint.
        detailsEditText.isVisible = selectedReason.requiresDetails
        if (selectedReason.requiresDetails) {
            detailsEditText.populateViews(selectedReason.detailsHint)
        }
    }

    private fun updateConfirmButtonState() {
        // For example, a drug and a valid reason that requires details keep confirm disabled while
        // the details are blank.
        contentRoot.setConfirmEnabled(selectedDrug != null && selectedQuantity > 0
                && selectedReason.isValid && (!selectedReason.requiresDetails || details.isNotBlank()))
    }

    private fun onRequestConfirmed() {
        requestViewModel.requestDrugPrescription(
            requireNotNull(selectedDrug),
            selectedQuantity,
            selectedReason,
            details,
            ::onRequestCompleted,
            { showErrorMessage(it) },
        )
    }

    companion object {

        private const val DIALOG_TAG = "tag.requestSelectedDrug"

        private const val EXTRA_PATIENT_ID          = "extra.patient.id"
        private const val EXTRA_DRUG_ID             = "extra.drug.id"
        private const val EXTRA_PRESCRIPTION_QUANTITY    = "extra.prescription.quantity"

        fun newInstance(patientId: Identifier, drug:UiDrug): RequestSelectedDrugDialog {
            return RequestSelectedDrugDialog().apply {
                arguments = bundleOf(
                    EXTRA_PATIENT_ID to patientId.serialize(),
                    EXTRA_DRUG_ID to drug.id,
                    EXTRA_PRESCRIPTION_QUANTITY to drug.packs,
                )
            }
        }
    }

    /**
     * Renders each reason by its visible name and shows invalid reasons as disabled text, in both
     * the closed spinner and its drop-down.
     */
    private inner class RequestReasonAdapter(
        context: Context,
        prescriptionReasonEnum: List<PrescriptionReasonEnum>
    ) : ArrayAdapter<PrescriptionReasonEnum>(context, R.layout.simple_spinner_item, prescriptionReasonEnum) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            val textView = view.findViewById<TextView>(R.id.text1)

            val prescriptionReason = getItem(position)
            textView.isEnabled = prescriptionReason != null && prescriptionReason.isValid
            // A null item is shown with NOT_SELECTED's name.
            textView.text = (prescriptionReason ?: PrescriptionReasonEnum.NOT_SELECTED).visibleName

            return view
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getDropDownView(position, convertView, parent)
            val textView = view.findViewById<TextView>(R.id.text1)

            val prescriptionReason = getItem(position)
            textView.isEnabled = prescriptionReason != null && prescriptionReason.isValid
            textView.text = (prescriptionReason ?: PrescriptionReasonEnum.NOT_SELECTED).visibleName

            return view
        }
    }
}
