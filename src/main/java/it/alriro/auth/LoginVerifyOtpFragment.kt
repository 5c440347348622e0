package it.alriro.auth

import android.os.Bundle
import android.view.View
import android.widget.TextView

import it.alriro.R
import it.alriro.components.OtpEditText
import it.alriro.components.setOnClickListener

/**
 * Asks for the one-time code sent by SMS or email to the given destination and verifies it; the
 * step that follows comes from the stored login state.
 */
class LoginVerifyOtpFragment : BaseAuthFragment(R.layout.fragment_login_verify_otp) {

    private lateinit var otpField: OtpEditText
    private lateinit var infoSubtitle: TextView
    private lateinit var infoTitle: TextView

    /**
     * A missing argument becomes an empty string, which is then sent as the destination.
     */
    private val rawDestination by lazy { requireArguments().getString("extras.auth.inputForLogin").orEmpty() }
    private val isFromSms by lazy { requireArguments().getBoolean("extras.auth.isFromSms") }

    override val isSkipEmailVisible: Boolean get() = false
    override val title: String
        get() = getString(if (isFromSms) R.string.enter_otp_from_sms else R.string.enter_otp_from_email)
    override val confirm: String get() = getString(R.string.verify)

    /**
     * Nothing is sent until every box of the code field is filled.
     */
    override val onConfirm: () -> Unit = {
        if (otpField.isFilled) {
            // Verification uses the raw destination; the redacted value is only shown to the user.
            authViewModel.verifyOtpCode(rawDestination, otpField.text)
        }
    }

    companion object {
        fun newInstanceForLogin(
            rawDestination: String,
            isFromSms: Boolean,
            isDeeplink: Boolean,
            redactedValue: String?,
        ) = LoginVerifyOtpFragment().apply {
            // These keys must match the ones read in the lazy properties and in onViewCreated.
            arguments = Bundle().apply {
                putString("extras.auth.inputForLogin", rawDestination)
                putBoolean("extras.auth.isFromSms", isFromSms)
                putBoolean("extras.auth.isDeeplink", isDeeplink)
                // May be null; the subtitle then shows no text.
                putString("extras.auth.redactedValue", redactedValue)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        otpField = view.findViewById(R.id.otp_field)
        infoTitle = view.findViewById(R.id.info_title)
        infoSubtitle = view.findViewById(R.id.info_subtitle)

        // The destination the code was sent to, redacted when the server gave a redacted form.
        infoSubtitle.text = requireArguments().getString("extras.auth.redactedValue")
        // An email login code can also be used through the link in the same email.
        infoTitle.visibility =
            if (requireArguments().getBoolean("extras.auth.isDeeplink")) View.VISIBLE else View.GONE
        // The button follows whether the code is complete, not whether any character was typed.
        otpField.setOnTextChangedListener { filled, _ -> updateConfirmButtonState(filled) }
        // On the login code steps a new code for the same destination is asked as the first step
        // asks it; the reset and verification steps have their own requests.
        view.findViewById<View>(R.id.request_new_otp).apply {
            // Depends on the fragment tag chosen by whoever adds this fragment; only tags ending
            // in "Login" show the button.
            visibility = if (this@LoginVerifyOtpFragment.tag?.endsWith("Login") == true) View.VISIBLE else View.GONE
            // Both outcome callbacks are no-ops, so an unregistered email or a linked email gets
            // no reaction from this step.
            setOnClickListener(800L) { authViewModel.requestValidationCode(rawDestination, { _, _ -> }, {}) }
        }
        otpField.focus(repeat = 2)
    }

    override fun onResume() {
        super.onResume()
        updateConfirmButtonState(otpField.isFilled)
    }
}
