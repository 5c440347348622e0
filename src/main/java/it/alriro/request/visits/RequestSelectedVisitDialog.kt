/*
 * Shows one visit picked from the request list and lets the user add details before requesting it.
 * Only the visit id arrives in the arguments. The matching UiVisit is found each time the view
 * model's visit list is collected, and it becomes selectedVisit, whose setter refreshes the title
 * and the confirm button. Confirm is enabled only while a visit is set and the details are
 * non-blank. Pressing it hands both values to requestVisit, along with callbacks for success and
 * error.
 */
package it.alriro.request.visits

import android.os.Bundle
import android.view.View
import android.widget.TextView
import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.database.Identifier
import it.alriro.request.BaseRequestDialog
import it.alriro.request.certificates.components.FormDataTextAreaComponent
import it.alriro.showErrorMessage
import it.alriro.ui.UiVisit

class RequestSelectedVisitDialog :
    BaseRequestDialog(
        DIALOG_TAG,
        R.layout.fragment_request_selected_visit
    )
{

    private lateinit var visitTypeName: TextView
    private lateinit var detailsEditText: FormDataTextAreaComponent

    /**
     * Lazy, so the arguments are read only after the fragment has them; requireNotNull throws if
     * the key is absent, which newInstance rules out.
     */
    private val visitId by lazy { requireNotNull(requireArguments().getString("extra.visit.id")) }

    /**
     * The setter writes to visitTypeName, so assigning before bindViews has run would hit the
     * uninitialized lateinit view.
     */
    private var selectedVisit: UiVisit? = null
        set(value) {
            field = value
            visitTypeName.text = value?.visitDescription
            updateConfirmButtonState()
        }

    override fun View.bindViews() {
        visitTypeName = findViewById(R.id.visit_type_name)
        detailsEditText = findViewById(R.id.details_edit_text)
    }

    override fun setupUiBehavior() {
        detailsEditText.populateViews(
            getString(R.string.details_hint)
        )
        // With no delay, onValueChanged can re-evaluate the button as the user types.
        detailsEditText.valueChangeDelay = 0L

        detailsEditText.onValueChanged = {
            updateConfirmButtonState()
        }

        contentRoot.setOnConfirmClicked {
            onRequestConfirmed()
        }
    }

    override fun bindCollectors() {
        requestViewModel.visits.collectWhenStarted(viewLifecycleOwner, ::bindVisits)
    }

    private fun bindVisits(visits: List<UiVisit>) {
        val vis = visits.firstOrNull { it.id == visitId }

        // A list without the id leaves the previous selection in place; nothing here ever sets it
        // back to null.
        if (vis != null) {
            selectedVisit = vis
        }
    }

    // Confirm requires a selected visit and non-blank details
    private fun updateConfirmButtonState() {
        contentRoot.setConfirmEnabled(selectedVisit != null && !detailsEditText.value.isNullOrBlank())
    }

    private fun onRequestConfirmed() {
        // requireNotNull holds because the confirm button is only enabled while selectedVisit is
        // non-null.
        requestViewModel.requestVisit(
            requireNotNull(selectedVisit),
            detailsEditText.value,
            { onRequestCompleted() },
            { showErrorMessage(it) }
        )
    }

    companion object {
        private const val DIALOG_TAG = "tag.requestSelectedBaseVisit"

        /**
         * Stores the visit's id rather than the visit itself; the full UiVisit is looked up again
         * from requestViewModel.visits.
         */
        fun newInstance(patientId: Identifier, visit: UiVisit): RequestSelectedVisitDialog {
            val dialog = RequestSelectedVisitDialog()
            dialog.arguments = Bundle().apply {
                putString("extra.patient.id", patientId.serialize())
                putString("extra.visit.id", visit.id)
            }
            return dialog
        }
    }
}
