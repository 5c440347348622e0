/*
 * Phone-number login step: the field takes only digits, the confirm button follows whether it
 * holds any text, and confirm passes the number to authViewModel.requestValidationCodePhoneOnly.
 */
package it.alriro.auth

import android.os.Bundle
import android.view.View
import android.widget.EditText

import androidx.core.widget.doAfterTextChanged

import it.alriro.NumberInputFilter
import it.alriro.R

/**
 * Login step for an email that isn't registered: the one-time code is asked for the phone number
 * only.
 */
class LoginPhoneOnlyFragment : BaseAuthFragment(R.layout.fragment_login_phone_only) {

    private lateinit var phoneField: EditText

    override val isSkipEmailVisible: Boolean get() = false
    override val title: String get() = getString(R.string.insert_your_phone_number)
    override val confirm: String get() = getString(R.string.next)

    override val onConfirm: () -> Unit = {
        val phone = phoneField.text?.toString()
        if (!phone.isNullOrBlank()) {
            authViewModel.requestValidationCodePhoneOnly(phone)
        }
    }

    companion object {
        fun newInstance() = LoginPhoneOnlyFragment().apply { arguments = Bundle() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        phoneField = view.findViewById(R.id.phone_field)
        // Assigning filters replaces any filters set before, so only the digit filter runs; pasted
        // text keeps its digits and drops the rest.
        phoneField.filters = arrayOf(NumberInputFilter())
        phoneField.doAfterTextChanged { updateConfirmButtonState(!it.isNullOrBlank()) }
    }

    override fun onResume() {
        super.onResume()
        // The text listener fires only on changes, so the button is set again here for a field
        // that already holds a number.
        updateConfirmButtonState(!phoneField.text.isNullOrBlank())
    }
}
