/*
 * Collects a parent's name, email and problem description and sends them as a support request
 * through AuxiliaryViewModel. Callers open the screen with start, which stores an origin and
 * optional extra data as intent extras, and sendSupportRequest reads these back along with the
 * three field values. Each field's change callback re-checks the confirm button, so confirming is
 * possible only while all three fields are non-blank. On success a dialog is shown and closing it
 * finishes the activity. On failure an error message is shown and the form stays open.
 */
package it.alriro.home.sidebar

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import org.koin.androidx.viewmodel.ext.android.viewModel
import it.alriro.R
import it.alriro.components.BaseAuthenticatedActivity
import it.alriro.components.ThemeConstraintLayout
import it.alriro.request.certificates.components.FormDataTextComponent
import it.alriro.showErrorMessage
import it.alriro.viewmodel.AuxiliaryViewModel

class HelpCenterActivity : BaseAuthenticatedActivity() {

    private val auxiliaryViewModel: AuxiliaryViewModel by viewModel()

    override val layoutResId = R.layout.activity_help_center

    /**
     * These are lateinit and are read in setupUiBehavior, so bindViews must have run by the time
     * super.onCreate returns, or the first access throws UninitializedPropertyAccessException.
     */
    private lateinit var contentRoot: ThemeConstraintLayout
    private lateinit var parentNameSurnameField: FormDataTextComponent
    private lateinit var parentEmailField: FormDataTextComponent
    private lateinit var problemDescriptionField: FormDataTextComponent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupUiBehavior()
    }

    override fun bindViews() {
        contentRoot = findViewById(R.id.content_root)
        parentNameSurnameField = findViewById(R.id.parent_name_surname_field)
        parentEmailField = findViewById(R.id.parent_email_field)
        problemDescriptionField = findViewById(R.id.problem_description_field)
    }

    private fun setupUiBehavior() {
        contentRoot.setOnConfirmClicked {
            sendSupportRequest()
        }

        parentNameSurnameField.populateViews(getString(R.string.parent_name_surname))
        // Every field's callback re-evaluates all three fields, not only its own, so the button
        // state stays consistent whichever field changes.
        parentNameSurnameField.onValueChanged = {
            updateConfirmButtonState()
        }
        parentNameSurnameField.valueChangeDelay = 0

        parentEmailField.populateViews(getString(R.string.email))
        parentEmailField.onValueChanged = {
            updateConfirmButtonState()
        }
        parentEmailField.valueChangeDelay = 0

        problemDescriptionField.populateViews(getString(R.string.describe_your_problem))
        problemDescriptionField.onValueChanged = {
            updateConfirmButtonState()
        }
        problemDescriptionField.valueChangeDelay = 0

        // Sets the initial state before any edit: fields that start empty or null leave confirm
        // disabled.
        updateConfirmButtonState()
    }

    private fun sendSupportRequest() {
        // A null value becomes an empty string, although confirm is normally enabled only once
        // every field is non-blank.
        val parentNameSurname = parentNameSurnameField.value ?: ""
        val parentEmail = parentEmailField.value ?: ""
        val problemDescription = problemDescriptionField.value ?: ""
        // If the screen was opened without start, missing extras become empty strings instead of
        // null.
        val origin = intent.getStringExtra(EXTRA_HELP_ORIGIN) ?: ""
        val extraData = intent.getStringExtra(EXTRA_EXTRA_DATA) ?: ""

        auxiliaryViewModel.sendSupportRequest(
            parentNameSurname,
            parentEmail,
            problemDescription,
            origin,
            extraData,
            onSuccess = {
                onSupportRequestSent()
            },
            onFailure = {
                showErrorMessage(R.string.error)
            }
        )
    }

    private fun updateConfirmButtonState() {
        // isNullOrBlank treats whitespace as empty, so a name of "   " keeps the button disabled.
        val isAllFilled = parentNameSurnameField.value.isNullOrBlank().not()
                && parentEmailField.value.isNullOrBlank().not()
                && problemDescriptionField.value.isNullOrBlank().not()
        contentRoot.setConfirmEnabled(isAllFilled)
    }

    private fun onSupportRequestSent() {
        AlertDialog.Builder(this)
            .setTitle(R.string.success)
            .setMessage(R.string.support_request_sent_message)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }
            .setOnDismissListener {
                // This runs on any dismissal, whether by OK, back or an outside tap, so the screen
                // always closes after a successful send.
                finish()
            }
            .show()
    }

    companion object {
        private const val EXTRA_HELP_ORIGIN = "extra.help.origin"
        private const val EXTRA_EXTRA_DATA = "extra.extraData"

        /**
         * extraData defaults to an empty string, so callers that pass only an origin still set
         * both extras.
         */
        fun start(context: Context, origin: String, extraData: String = "") {
            context.startActivity(
                Intent(context, HelpCenterActivity::class.java)
                    .putExtra(EXTRA_HELP_ORIGIN, origin)
                    .putExtra(EXTRA_EXTRA_DATA, extraData)
            )
        }
    }
}
