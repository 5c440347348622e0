/*
 * Asks the user to type the current access code in a PinRequestView and returns RESULT_OK, then
 * closes, only when the entry equals AuxiliaryViewModel's accessCode. Biometric entry and reset
 * are switched off, so typing the code is the only way to pass, and leaving otherwise yields the
 * default cancelled result.
 */
package it.alriro.home.sidebar.security

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import it.alriro.R
import it.alriro.components.BaseAuthenticatedActivity
import it.alriro.components.PinRequestView
import it.alriro.viewmodel.AuxiliaryViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class RequestSecurityCodeActivity : BaseAuthenticatedActivity() {
    override val layoutResId: Int = R.layout.activity_request_security_code

    private val auxiliaryViewModel: AuxiliaryViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = findViewById<ViewGroup>(R.id.content_root)
        val requestView = PinRequestView(this, biometricEnabled = false, canReset = false).apply {
            setValidator { it == auxiliaryViewModel.accessCode }
            setOnValidPinEnteredListener {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
        root.addView(requestView)
        // Focus is deferred with post so it runs after the newly added view has been attached and
        // laid out.
        root.post { requestView.focus() }
    }
}
