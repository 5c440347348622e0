package it.alriro.home.sidebar.security

import android.os.Bundle

import androidx.core.view.isVisible

import com.google.android.material.switchmaterial.SwitchMaterial

import it.alriro.R
import it.alriro.components.OtpEditText
import it.alriro.components.ThemeConstraintLayout
import it.alriro.showErrorMessage
import it.alriro.ui.UiGenericError
import it.alriro.viewmodel.AuxiliaryViewModel

class SettingsSecurityCodeChangeActivity : BaseSettingsSecurityActivity() {

    // UI Elements
    private lateinit var contentRoot: ThemeConstraintLayout
    private lateinit var newCodeOtp: OtpEditText
    private lateinit var repeatCodeOtp: OtpEditText
    private lateinit var optionBiometricSwitch: SwitchMaterial

    override val layoutResId = R.layout.activity_settings_security_code_change

    override fun onCreate(savedInstanceState: Bundle?) {
        // The base class must have bound the views before setupUiBehavior reads the lateinit
        // fields.
        super.onCreate(savedInstanceState)
        setupUiBehavior()
    }

    override fun bindViews() {
        contentRoot = findViewById(R.id.content_root)
        newCodeOtp = findViewById(R.id.new_code_otp)
        repeatCodeOtp = findViewById(R.id.repeat_code_otp)
        optionBiometricSwitch = findViewById(R.id.option_biometric_switch)
    }

    /**
     * Configures the interactive behavior of the screen, including biometric availability,
     * real-time validation logic between OTP fields, and the submission action.
     */
    private fun setupUiBehavior() {

        // Hide biometric options if the device does not support authentication
        optionBiometricSwitch.isVisible = hasBiometricSupport()

        // Logic for the first PIN OTP field
        newCodeOtp.setOnTextChangedListener { isComplete, _ ->
            // Enable confirmation only if both fields are populated
            contentRoot.setConfirmEnabled(isComplete && repeatCodeOtp.isFilled)

            // Smart Focus: If this field is full but the second is empty, move there
            if (isComplete && !repeatCodeOtp.isFilled) {
                // Jumps to the confirmation field only when it is still empty, so editing the
                // first field never steals focus from a filled second one.
                repeatCodeOtp.focus()
            }
        }

        // Logic for the second PIN OTP field
        repeatCodeOtp.setOnTextChangedListener { isComplete, _ ->
            contentRoot.setConfirmEnabled(isComplete && newCodeOtp.isFilled)

            // Smart Focus: If this field is full but the first is empty, move there
            if (isComplete && !newCodeOtp.isFilled) {
                newCodeOtp.focus()
            }
        }

        // Handle the primary action button click
        contentRoot.setOnConfirmClicked {
            // The repeated code must match the new one
            if (newCodeOtp.text != repeatCodeOtp.text) {
                // Mismatch leaves both fields as typed so the user can correct them, and no change
                // request is sent.
                showErrorMessage(R.string.wrong_security_code_repeated)
                return@setOnConfirmClicked
            }
            // Unlike the enable screen, this path checks no minimum length and sends the new code
            // directly; the screen closes only when the change succeeds.
            auxiliaryViewModel.changeAccessCode(
                newCode = newCodeOtp.text,
                enableBiometric = optionBiometricSwitch.isChecked,
                onSuccess = { finish() },
                onFailure = { error -> onError(error) }
            )
        }

        // Initial focus goes to the first field; both text listeners then move focus to whichever
        // field is still empty.
        newCodeOtp.focus(repeat = 2)
    }

    /**
     * Handles error displays
     */
    private fun onError(error: UiGenericError) {
        // The fields are cleared in the error callback, so after any failure both codes must be
        // typed again.
        showErrorMessage(error) {
            newCodeOtp.clear()
            repeatCodeOtp.clear()
        }
    }
}
