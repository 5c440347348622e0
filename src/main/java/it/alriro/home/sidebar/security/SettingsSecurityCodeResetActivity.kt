/*
 * Resets the access code when the user can answer only the security question, sending a null code
 * and the typed answer to removeAccessCode. The question is shown with its first character
 * uppercased, and confirm is enabled only while the answer field is non-empty. On success the
 * screen sets RESULT_OK before finishing, so its caller can tell a completed reset from a plain
 * exit. On failure it shows the error and empties the answer. It extends BaseActivity in light
 * mode and obtains its own AuxiliaryViewModel through Koin.
 */
package it.alriro.home.sidebar.security

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.core.widget.doAfterTextChanged

import it.alriro.R
import it.alriro.components.BaseActivity
import it.alriro.components.ThemeConstraintLayout
import it.alriro.components.UiMode
import it.alriro.showErrorMessage
import it.alriro.ui.UiGenericError
import it.alriro.utils.firstCharUppercase
import it.alriro.viewmodel.AuxiliaryViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

class SettingsSecurityCodeResetActivity : BaseActivity(UiMode.Light) {

    /**
     * Koin delegate, created lazily on first access and scoped to this activity.
     */
    private val auxiliaryViewModel: AuxiliaryViewModel by viewModel()

    override val layoutResId: Int = R.layout.activity_settings_security_code_reset
    /**
     * Getter calls findViewById on every read, so it only finds the view once the layout is set.
     */
    override val resizableView: View get() = findViewById(R.id.content_root)

    private lateinit var contentRoot: ThemeConstraintLayout
    private lateinit var securityQuestionLabel: TextView
    private lateinit var securityResponseField: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupUiBehavior()
    }

    override fun bindViews() {
        contentRoot = findViewById(R.id.content_root)
        securityQuestionLabel = findViewById(R.id.security_question_label)
        securityResponseField = findViewById(R.id.security_response_field)
    }

    private fun setupUiBehavior() {
        securityResponseField.doAfterTextChanged {
            updateConfirmButtonState()
        }

        // A null question leaves the label blank; otherwise "what city?" is shown as "What city?".
        securityQuestionLabel.text = auxiliaryViewModel.securityQuestion?.firstCharUppercase()

        contentRoot.setOnConfirmClicked {
            // The code is null because the security answer is the only proof asked for here.
            auxiliaryViewModel.removeAccessCode(
                code = null,
                securityResponse = securityResponseField.text?.toString(),
                onSuccess = { onResetSuccessful() },
                onFailure = ::onError,
            )
        }

        // Evaluated once before any typing, since the watcher fires only on changes.
        updateConfirmButtonState()
    }

    private fun updateConfirmButtonState() {
        contentRoot.setConfirmEnabled(securityResponseField.text.isNotEmpty())
    }

    private fun onResetSuccessful() {
        // Lets the launching screen learn that the code was removed; leaving by back keeps the
        // default RESULT_CANCELED.
        setResult(RESULT_OK)
        finish()
    }

    private fun onError(error: UiGenericError) {
        showErrorMessage(error) {
            // Setting null empties the field and triggers the watcher, which disables confirm
            // again.
            securityResponseField.text = null
        }
    }
}
