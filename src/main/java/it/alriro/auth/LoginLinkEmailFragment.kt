/*
 * Asks the user for an email address to link and starts email verification with it. An optional
 * prefilled address comes in through the fragment arguments. Each text change enables the host's
 * confirm button only while the text is a valid email. Confirming hides the keyboard and calls
 * requestEmailVerification. The overridden title, confirm text, skip-link flag and onConfirm
 * action match the parameters of LoginActivity.setup.
 */
package it.alriro.auth

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.core.content.ContextCompat

import it.alriro.R
import it.alriro.utils.isValidEmail

class LoginLinkEmailFragment : BaseAuthFragment(R.layout.fragment_login_link_email) {

    private lateinit var emailField: EditText

    /**
     * A null or blank field sends nothing, so no verification request goes out and the keyboard
     * stays open.
     */
    override val onConfirm: () -> Unit = {
        val email = emailField.text?.toString()
        if (!email.isNullOrBlank()) {
            emailField.forceHideKeyboard()
            authViewModel.requestEmailVerification(email)
        }
    }

    companion object {
        const val DIALOG_TAG = "tag.loginLinkEmailFragment"

        /**
         * The email is stored under "extras.email", the same key onViewCreated reads back. A null
         * value leaves the field empty.
         */
        fun newInstance(prepopulatedEmail: String?): LoginLinkEmailFragment {
            return LoginLinkEmailFragment().apply {
                arguments = Bundle().apply {
                    putString("extras.email", prepopulatedEmail)
                }
            }
        }
    }

    override val isSkipEmailVisible: Boolean get() = true
    override val title: String get() = getString(R.string.link_email)
    override val confirm: String get() = getString(R.string.verify)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        emailField = view.findViewById(R.id.email_field)
        emailField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateConfirmButtonState(s.isValidEmail())
            }
        })

        // The watcher is added before the prefill, so setting the text also runs the validation
        // once; the next line checks the result again directly.
        emailField.setText(arguments?.getString("extras.email"))
        updateConfirmButtonState(emailField.text.isValidEmail())
    }

    override fun onResume() {
        super.onResume()
        // Validation runs again on resume, so the button state matches whatever text is in the
        // field when the fragment returns.
        updateConfirmButtonState(emailField.text.isValidEmail())
    }

    /**
     * If the input method service is unavailable, the safe call skips hiding the keyboard.
     */
    private fun EditText.forceHideKeyboard() {
        ContextCompat.getSystemService<InputMethodManager>(
            context,
            InputMethodManager::class.java
        )?.hideSoftInputFromWindow(windowToken, 0)
    }
}
