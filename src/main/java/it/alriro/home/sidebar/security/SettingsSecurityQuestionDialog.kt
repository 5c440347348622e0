/*
 * Collects a security question and answer to go with a new access code, then passes the code, the
 * biometric flag, the question and the answer to AuxiliaryViewModel.enableAccessCode, finishing
 * the host activity when its callback runs. newInstance packs the code and flag into the
 * arguments, and onCreate reads them back. bindViews must assign the lateinit view fields before
 * setupUiBehavior or bindCollectors touch them. Every input listener recomputes the confirm button
 * state, and saveCode repeats the same checks before saving.
 */
package it.alriro.home.sidebar.security

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.FragmentManager
import it.alriro.R
import it.alriro.components.FullScreenBottomSheetDialog
import it.alriro.components.SingleChoiceSelectView
import it.alriro.components.ThemeConstraintLayout
import it.alriro.viewmodel.AuxiliaryViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class SettingsSecurityQuestionDialog : FullScreenBottomSheetDialog() {
    override val layoutResId: Int = R.layout.dialog_settings_security_question
    private val auxiliaryViewModel: AuxiliaryViewModel by viewModel()

    /**
     * Assigned only in onCreate from the arguments and read later by saveCode.
     */
    private lateinit var newSecurityCode: String
    private var biometricEnabled: Boolean = false

    private lateinit var contentRoot: ThemeConstraintLayout
    private lateinit var questionSelector: SingleChoiceSelectView
    private lateinit var customQuestionField: EditText
    private lateinit var responseField: EditText
    private lateinit var acknowledgeCheck: CheckBox

    /**
     * Option ids are the list indices as strings. The change listener gets the spinner position,
     * which counts the placeholder first.
     */
    private val options by lazy {
        auxiliaryViewModel.securityQuestionList.mapIndexed { index, value ->
            SingleChoiceSelectView.Option(index.toString(), value)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing code throws, so the dialog has to be built through newInstance.
        newSecurityCode = requireArguments().getString("extras.auth.pinCode")
            ?: throw IllegalArgumentException("Required value was null.")
        // Bundle.getBoolean returns false when the key is absent.
        biometricEnabled = requireArguments().getBoolean("extras.auth.biometricEnabled")
    }

    override fun View.bindViews() {
        contentRoot = findViewById(R.id.content_root)
        questionSelector = findViewById(R.id.security_question)
        customQuestionField = findViewById(R.id.custom_question_field)
        responseField = findViewById(R.id.security_response_field)
        acknowledgeCheck = findViewById(R.id.security_response_acknowledge_checkbox)
    }

    override fun setupUiBehavior() {
        questionSelector.setOptions(options, getString(R.string.select))
        questionSelector.setOnValueChangedListener { position ->
            // The position right after the predefined questions selects a custom question
            customQuestionField.visibility = if (position == options.size) {
                View.VISIBLE
            } else {
                View.GONE
            }
            updateConfirmButtonState()
        }
        customQuestionField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateConfirmButtonState()
            }
        })
        responseField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateConfirmButtonState()
            }
        })
        // A click listener fires on user taps but not on programmatic setChecked calls.
        acknowledgeCheck.setOnClickListener {
            updateConfirmButtonState()
        }
    }

    override fun bindCollectors() {
        contentRoot.setOnConfirmClicked {
            saveCode()
        }
    }

    private fun saveCode() {
        // These early returns mirror updateConfirmButtonState, so a confirm click that reaches
        // here with invalid input saves nothing.
        if (!acknowledgeCheck.isChecked) return

        // At the custom position the typed text becomes the question, otherwise the selector's
        // label is used.
        val question = if (questionSelector.selectedItemPosition == options.size) {
            customQuestionField.text?.toString()
        } else {
            questionSelector.selectedLabel
        }

        // isNullOrBlank also rejects whitespace-only text, such as a question of three spaces.
        if (question.isNullOrBlank()) return

        val responseText = responseField.text?.toString()
        if (responseText.isNullOrBlank()) return

        // The finish callback closes the whole host activity, and the dialog goes with it.
        auxiliaryViewModel.enableAccessCode(
            newSecurityCode,
            biometricEnabled,
            question,
            responseText,
        ) { requireActivity().finish() }
    }

    private fun updateConfirmButtonState() {
        // With three options, position 3 needs non-blank custom text, position 0 is the
        // placeholder and is invalid, and positions 1 and 2 are valid.
        val isQuestionValid = when (questionSelector.selectedItemPosition) {
            options.size -> !customQuestionField.text.isNullOrBlank()
            else -> questionSelector.selectedItemPosition > 0
        }
        val isResponseValid = !responseField.text?.toString().isNullOrBlank()
        val isConfirmed = acknowledgeCheck.isChecked
        // Confirm is enabled only when the question, the response and the acknowledgement are all
        // valid.
        contentRoot.setConfirmEnabled(isQuestionValid && isResponseValid && isConfirmed)
    }

    fun show(fragmentManagerProvider: () -> FragmentManager) {
        // If the provider throws, the exception is dropped and the dialog is simply not shown.
        val fragmentManager = runCatching { fragmentManagerProvider() }.getOrNull() ?: return
        show(fragmentManager)
    }

    private fun show(fragmentManager: FragmentManager) {
        show(fragmentManager, DIALOG_TAG)
    }

    companion object {
        /**
         * Fixed tag passed to the fragment manager whenever this dialog is shown.
         */
        private const val DIALOG_TAG = "tag.settingsSecurityQuestion"

        fun newInstance(
            code: String,
            biometricEnabled: Boolean,
        ) = SettingsSecurityQuestionDialog().apply {
            // These keys must match the ones onCreate reads, or the code lookup will throw.
            arguments = Bundle().apply {
                putString("extras.auth.pinCode", code)
                putBoolean("extras.auth.biometricEnabled", biometricEnabled)
            }
        }
    }
}
