package it.alriro.auth

import android.os.Bundle
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged

import it.alriro.R

/**
 * First login step: one field takes an email or a phone number, and confirm asks for a one-time
 * code. An email that isn't registered offers the phone-only step instead.
 */
class LoginMainFragment : BaseAuthFragment(R.layout.fragment_login_main) {

    /**
     * Bound in onViewCreated; onConfirm reads it, so it must not run before the view exists.
     */
    private lateinit var inputField: EditText

    override val isSkipEmailVisible: Boolean get() = false
    override val title: String get() = getString(R.string.login_with)
    override val confirm: String get() = getString(R.string.next)

    /**
     * The input is trimmed before sending, and blank input sends nothing even if the button was
     * enabled.
     */
    override val onConfirm: () -> Unit = {
        val input = inputField.text?.toString()?.trim()
        if (!input.isNullOrBlank()) {
            // The same input goes out whether it is an email or a phone number; which one it is
            // gets decided by the view model, not here.
            authViewModel.requestValidationCode(
                input,
                onEmailNotRegistered = { _, popStateCB -> showEmailNotRegistered(popStateCB) },
                // The next step comes from the stored login state, so nothing is done here.
                onLinkedEmail = {}
            )
        }
    }

    companion object {
        fun newInstance() = LoginMainFragment().apply { arguments = Bundle() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        inputField = view.findViewById(R.id.input_field)
        // The confirm button is enabled exactly while the field holds non-blank text.
        inputField.doAfterTextChanged { updateConfirmButtonState(!it.isNullOrBlank()) }
    }

    override fun onResume() {
        super.onResume()
        // Brings the button back in line with the field's current text each time this step
        // resumes.
        updateConfirmButtonState(!inputField.text.isNullOrBlank())
    }

    /**
     * Continuing with the phone runs popStateCB, which moves the login to the phone-only step.
     */
    private fun showEmailNotRegistered(popStateCB: () -> Unit) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.warning)
            .setMessage(R.string.email_not_registered)
            .setPositiveButton(R.string.signup_with_phone) { _, _ -> popStateCB() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
