/*
 * Lets a signed-in user delete their account. The confirm control on the content root is enabled
 * only when the acknowledgement box is ticked and the phone field holds more than six characters.
 * This is re-checked on every box toggle, every text edit and every resume. Confirming sends the
 * phone text to the auth view model's unsubscribe request. Its callback shows a dialog whose
 * dismissal finishes the task's activities and exits the process, while generic view-model errors
 * are shown as messages whenever the activity is started.
 */
package it.alriro.home.sidebar

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.components.BaseAuthenticatedActivity
import it.alriro.components.ThemeConstraintLayout
import it.alriro.showErrorMessage
import it.alriro.viewmodel.AuthViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import kotlin.system.exitProcess

class DeleteAccountActivity : BaseAuthenticatedActivity() {

    private val authViewModel: AuthViewModel by viewModel()

    private lateinit var contentRoot: ThemeConstraintLayout
    private lateinit var phoneEditText: EditText
    private lateinit var accountDeleteAcknowledgementCheckbox: CheckBox

    override val layoutResId = R.layout.activity_delete_account

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listeners set up here use the lateinit views, so bindViews must already have
        // assigned them during super.onCreate, or the first access throws.
        setupUiBehavior()
        bindCollectors()
    }

    override fun bindViews() {
        contentRoot = findViewById(R.id.content_root)
        phoneEditText = findViewById(R.id.phone_edit_text)
        accountDeleteAcknowledgementCheckbox = findViewById(R.id.account_delete_acknowledgement_checkbox)
    }

    private fun setupUiBehavior() {
        accountDeleteAcknowledgementCheckbox.setOnCheckedChangeListener { _, _ ->
            updateConfirmButtonState()
        }
        phoneEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateConfirmButtonState()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // no-op
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // no-op
            }
        })
        contentRoot.setOnConfirmClicked {
            deleteAccount()
        }
    }

    private fun bindCollectors() {
        authViewModel.genericError.collectWhenStarted(this) { showErrorMessage(it) }
    }

    override fun onResume() {
        super.onResume()
        updateConfirmButtonState()
    }

    private fun updateConfirmButtonState() {
        contentRoot.setConfirmEnabled(
            accountDeleteAcknowledgementCheckbox.isChecked &&
                    (phoneEditText.text?.toString()?.length ?: 0) > 6
        )
    }

    private fun deleteAccount() {
        // This repeats the acknowledgement check at click time, so an out-of-date button state
        // cannot delete the account without the box being ticked.
        if (!accountDeleteAcknowledgementCheckbox.isChecked) return
        val phone = phoneEditText.text?.toString() ?: return
        authViewModel.requestUnsubscribe(phone) {
            AlertDialog.Builder(this)
                .setTitle(R.string.account_deleted_title)
                .setMessage(R.string.account_deleted_message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener {
                    // This runs on any dismissal, whether by OK, back or an outside tap, so the
                    // app always terminates once deletion succeeds.
                    finishAffinity()
                    exitProcess(0)
                }.show()
        }
    }
}
