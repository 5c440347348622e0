package it.alriro.home.sidebar.security

import android.os.Bundle

import androidx.core.view.isVisible

import com.google.android.material.switchmaterial.SwitchMaterial

import it.alriro.R
import it.alriro.components.OtpEditText
import it.alriro.components.ThemeConstraintLayout
import it.alriro.showErrorMessage
import it.alriro.utils.takeIfNotBlank

class SettingsSecurityCodeEnableActivity : BaseSettingsSecurityActivity() {

    // UI Elements
    private lateinit var contentRoot: ThemeConstraintLayout
    private lateinit var newCodeOtp: OtpEditText
    private lateinit var repeatCodeOtp: OtpEditText
    private lateinit var optionBiometricSwitch: SwitchMaterial

    override val layoutResId = R.layout.activity_settings_security_code_enable

    // Result of the code validation
    sealed class CodeValidationResult {
        data class Valid(val code: String) : CodeValidationResult()
        /**
         * Covers both a mismatch and a code that is too short; either shows the same repeated-code
         * error.
         */
        data object Failure : CodeValidationResult()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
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
            updateConfirmButtonState()

            // Smart Focus: If this field is full but the second is empty, move there
            if (isComplete && !repeatCodeOtp.isFilled) {
                // Jumps to the confirmation field only when it is still empty, so editing the
                // first field never steals focus from a filled second one.
                repeatCodeOtp.focus()
            }
        }

        // Logic for the second PIN OTP field
        repeatCodeOtp.setOnTextChangedListener { isComplete, _ ->
            updateConfirmButtonState()

            // Smart Focus: If this field is full but the first is empty, move there
            if (isComplete && !newCodeOtp.isFilled) {
                newCodeOtp.focus()
            }
        }

        // Handle the primary action button click
        contentRoot.setOnConfirmClicked {
            when (val validation = validateCode()) {
                is CodeValidationResult.Valid -> {
                    // Continue with the security question dialog
                    val enableBiometric = optionBiometricSwitch.isChecked
                    // The chosen code and biometric flag are handed on to the security question
                    // dialog, and this screen stays open behind it.
                    SettingsSecurityQuestionDialog
                        .newInstance(validation.code, enableBiometric)
                        .show { supportFragmentManager }
                }
                CodeValidationResult.Failure -> {
                    showErrorMessage(R.string.wrong_security_code_repeated)
                }
            }
        }

        // Sets the button state once at startup, because the listeners only react to later edits;
        // an empty screen therefore starts with confirm disabled.
        updateConfirmButtonState()
        newCodeOtp.focus(repeat = 2)
    }

    // Updating button state based on filling the fields in both rows
    private fun updateConfirmButtonState() {
        // Filled fields alone enable the button; the match and length checks run only on click in
        // validateCode.
        val enable = newCodeOtp.isFilled && repeatCodeOtp.isFilled
        contentRoot.setConfirmEnabled(enable)
    }

    // Validates whether the repeated code corresponds to the new code entered
    private fun validateCode(): CodeValidationResult {
        // takeIfNotBlank plus orEmpty turns blank input into an empty string, so it can never
        // count as a valid code.
        val newCode = newCodeOtp.text.takeIfNotBlank().orEmpty()
        val repeatedCode = repeatCodeOtp.text.takeIfNotBlank().orEmpty()

        // A code is accepted only when it has at least PIN_MIN_LENGTH characters and both fields
        // match exactly; blank input becomes an empty string and so always fails the length check.
        return if (newCode.length >= PIN_MIN_LENGTH && newCode == repeatedCode) {
            CodeValidationResult.Valid(newCode)
        } else {
            CodeValidationResult.Failure
        }
    }
}
