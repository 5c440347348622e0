/*
 * Shows a PIN prompt built from an OtpEditText inside a ThemeConstraintLayout, with biometric and
 * reset links shown only when enabled. The confirm action is enabled only while the code is
 * complete. A filled code is checked silently; pressing confirm checks it and shows a toast on
 * failure. A valid PIN calls the listener set by setOnValidPinEnteredListener.
 */
package it.alriro.components

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import it.alriro.R

class PinRequestView(
    context: Context,
    biometricEnabled: Boolean,
    canReset: Boolean
) : FrameLayout(context, null) {

    private val contentRoot = inflate(context, R.layout.pin_request_layout, this)
        .findViewById<ThemeConstraintLayout>(R.id.content_root)

    private val pinView = contentRoot.findViewById<OtpEditText>(R.id.pin_request_otp)
    private val resetSecurityCode = contentRoot.findViewById<TextView>(R.id.reset_security_code)
    private val useBiometric = contentRoot.findViewById<TextView>(R.id.use_biometric)

    /**
     * Rejects every PIN until setValidator replaces it.
     */
    private var validator: (pin: String) -> Boolean = { false }
    private var onValidPinEnteredListener: () -> Unit = {}

    init {
        resetSecurityCode.visibility = if (canReset) View.VISIBLE else View.GONE
        useBiometric.visibility = if (biometricEnabled) View.VISIBLE else View.GONE

        // Every text change updates confirm state. A filled code is validated at once, so a wrong
        // code shows no message until confirm is pressed.
        pinView.setOnTextChangedListener { filled, pin ->
            contentRoot.setConfirmEnabled(filled)
            if (filled) onPinEntered(false, pin)
        }
        contentRoot.setOnConfirmClicked {
            onPinEntered(true, pinView.text)
        }
        // Confirm starts disabled because no text change has fired yet.
        contentRoot.setConfirmEnabled(false)
    }

    fun setOnValidPinEnteredListener(listener: () -> Unit) {
        this.onValidPinEnteredListener = listener
    }

    fun setValidator(validator: (pin: String) -> Boolean) {
        this.validator = validator
    }

    fun setOnBiometricClickedListener(listener: () -> Unit) {
        useBiometric.setOnClickListener { listener() }
    }

    fun setOnResetClickedListener(listener: () -> Unit) {
        resetSecurityCode.setOnClickListener { listener() }
    }

    fun focus() {
        // Two focus attempts, 250 ms apart.
        pinView.focus(2)
    }

    private fun onPinEntered(userConfirmed: Boolean, pin: String) {
        // A valid PIN triggers the listener whether or not the user confirmed.
        if (this.validator(pin)) onValidPinEnteredListener()
        else if (userConfirmed) Toast.makeText(
            this.context,
            it.alriro.R.string.wrong_security_code,
            Toast.LENGTH_SHORT
        ).show()
    }
}
