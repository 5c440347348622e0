/*
 * Lets the user remove the access code by proving either the current code or the answer to the
 * security question, then hands both inputs to the inherited auxiliaryViewModel. Text listeners on
 * the two fields keep the confirm button's enabled state in step with what has been typed.
 * Confirming passes both values to removeAccessCode, which closes the screen on success. On
 * failure it shows the error and then clears both inputs for a new try.
 */
package it.alriro.home.sidebar.security

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView

import androidx.core.widget.doAfterTextChanged

import it.alriro.R
import it.alriro.components.OtpEditText
import it.alriro.components.ThemeConstraintLayout
import it.alriro.showErrorMessage
import it.alriro.ui.UiGenericError

class SettingsSecurityCodeRemoveActivity : BaseSettingsSecurityActivity() {

    override val layoutResId: Int = R.layout.activity_settings_security_code_remove

    /**
     * Lateinit views assigned in bindViews; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var contentRoot: ThemeConstraintLayout
    private lateinit var currentCodeOtp: OtpEditText
    private lateinit var securityQuestionLabel: TextView
    private lateinit var securityResponseField: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs the views bound by bindViews, so it must run after super.onCreate and not before.
        setupUiBehavior()
    }

    override fun bindViews() {
        contentRoot = findViewById(R.id.content_root)
        currentCodeOtp = findViewById(R.id.current_code_otp)
        securityQuestionLabel = findViewById(R.id.security_question_label)
        securityResponseField = findViewById(R.id.security_response_field)
    }

    private fun setupUiBehavior() {
        currentCodeOtp.setOnTextChangedListener { _, _ -> updateConfirmButtonState() }
        securityResponseField.doAfterTextChanged { updateConfirmButtonState() }

        securityQuestionLabel.text = auxiliaryViewModel.securityQuestion

        contentRoot.setOnConfirmClicked {
            // Both values are sent as they stand, so an unfilled one still reaches the view model
            // alongside the filled one.
            auxiliaryViewModel.removeAccessCode(
                code = currentCodeOtp.text,
                securityResponse = securityResponseField.text?.toString(),
                onSuccess = { finish() },
                onFailure = ::onError,
            )
        }

        // Applies the enable rule once up front, since the listeners only react to later edits.
        updateConfirmButtonState()
        currentCodeOtp.focus(2)
    }

    // Either the current code or the security answer is enough to confirm.
    private fun updateConfirmButtonState() {
        val validCode = currentCodeOtp.isFilled
        val validQuestion = securityResponseField.text.isNotEmpty()
        contentRoot.setConfirmEnabled(validCode || validQuestion)
    }

    private fun onError(error: UiGenericError) {
        showErrorMessage(error) {
            // Clearing both inputs fires their listeners, so the confirm state is recomputed after
            // the reset.
            currentCodeOtp.clear()
            securityResponseField.text = null
        }
    }
}
