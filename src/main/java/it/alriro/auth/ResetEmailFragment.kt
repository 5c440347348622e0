/*
 * Collects a new email address and a phone number and starts the reset-email workflow on the auth
 * view model once both are filled in. Watchers on both fields recompute the confirm button state
 * after every edit. The same non-blank check guards the confirm action, so the workflow only
 * starts with two non-blank values.
 */
package it.alriro.auth

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import it.alriro.NumberInputFilter
import it.alriro.R

class ResetEmailFragment : BaseAuthFragment(R.layout.fragment_reset_email) {

    companion object {
        const val DIALOG_TAG = "tag.loginResetEmailFragment"

        /**
         * Creates the fragment with an empty arguments bundle.
         */
        fun newInstance() = ResetEmailFragment().apply { arguments = Bundle() }
    }

    private lateinit var newEmailField: EditText
    private lateinit var phoneField: EditText

    override val isSkipEmailVisible: Boolean?
        get() = false

    override val title: String
        get() = getString(R.string.reset_email_address)
    override val confirm: String
        get() = getString(R.string.next)

    /**
     * The lambda is built at construction but reads the fields only when invoked, so confirm must
     * not fire before onViewCreated assigns them. The non-blank check rules out null before the
     * forced unwraps.
     */
    override val onConfirm: () -> Unit = {
        val email = newEmailField.text?.toString()
        val phone = phoneField.text?.toString()
        if (isConfirmButtonEnabled(phone, email)) {
            authViewModel.startResetEmailWorkflow(phone!!, email!!)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        newEmailField = view.findViewById(R.id.new_email_field)
        newEmailField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                updateConfirmButtonState()
            }
        })
        phoneField = view.findViewById(R.id.phone_field)
        phoneField.filters = arrayOf(NumberInputFilter())
        phoneField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                updateConfirmButtonState()
            }
        })

        // Runs only after both fields are assigned, so the button's first state comes from their
        // initial contents.
        updateConfirmButtonState()
    }

    override fun onResume() {
        super.onResume()
        // Recomputes the state whenever the fragment returns to the foreground, so the button
        // matches the current field contents.
        updateConfirmButtonState()
    }

    private fun updateConfirmButtonState() {
        val email = newEmailField.text?.toString()
        val phone = phoneField.text?.toString()
        val isEnabled = isConfirmButtonEnabled(email, phone)
        updateConfirmButtonState(isEnabled)
    }

    /**
     * True only when both strings are non-null and hold a non-whitespace character; for example, "
     * " and "x" gives false.
     */
    private fun isConfirmButtonEnabled(email: String?, phone: String?): Boolean = !email.isNullOrBlank() && !phone.isNullOrBlank()

}
