/*
 * Runs the security settings screen: a switch that turns the access code on or off, a button to
 * change the code, and a biometric switch that only applies while a code exists. Clicking the code
 * switch opens the removal or enablement screen depending on the current state, and changing the
 * code first launches RequestSecurityCodeActivity, opening the change screen only on RESULT_OK.
 * setupUiBehavior runs right after super.onCreate and reads the lateinit views, so bindViews must
 * have filled them by then or the reads throw. updateUiStatus also runs in onResume, so changes
 * made on the other screens show up on return.
 */
package it.alriro.home.sidebar.security

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.Group
import com.google.android.material.switchmaterial.SwitchMaterial
import it.alriro.R

class SettingsSecurityActivity : BaseSettingsSecurityActivity() {
    override val layoutResId: Int = R.layout.activity_settings_security

    // The code can only be changed after the current one has been confirmed
    private val requestSecurityCodeChange = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Any other result, such as backing out of the code prompt, leaves this screen unchanged
        // and opens nothing.
        if (it.resultCode == Activity.RESULT_OK) {
            startActivity(Intent(this, SettingsSecurityCodeChangeActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupUiBehavior()
    }

    override fun onResume() {
        super.onResume()
        updateUiStatus()
    }

    private lateinit var codeOption: SwitchMaterial
    private lateinit var codeOptionSubtitle: TextView
    private lateinit var biometricViews: Group
    private lateinit var biometricOption: SwitchMaterial
    private lateinit var biometricOptionSubtitle: TextView
    private lateinit var changeCodeButton: Button

    override fun bindViews() {
        codeOption = findViewById(R.id.option_code)
        codeOptionSubtitle = findViewById(R.id.option_code_subtitle)
        biometricViews = findViewById(R.id.biometric_group)
        biometricOption = findViewById(R.id.option_biometric)
        biometricOptionSubtitle = findViewById(R.id.option_biometric_subtitle)
        changeCodeButton = findViewById(R.id.change_code_button)
    }

    private fun setupUiBehavior() {
        codeOption.setOnClickListener { onCodeOptionClick() }
        codeOptionSubtitle.setOnClickListener { onCodeOptionClick() }

        // Biometric rows are hidden outright on devices without support, and this is checked only
        // once, in onCreate.
        biometricViews.visibility = if (hasBiometricSupport()) {
            View.VISIBLE
        } else {
            View.GONE
        }

        changeCodeButton.setOnClickListener { onCodeChangeClick() }

        biometricOption.setOnClickListener { onBiometricOptionClick() }
        biometricOptionSubtitle.setOnClickListener { onBiometricOptionClick() }

        updateUiStatus()
    }

    private fun updateUiStatus() {
        val codeEnabled = this.codeEnabled

        changeCodeButton.visibility = if (codeEnabled) {
            View.VISIBLE
        } else {
            View.GONE
        }

        changeCodeButton.isEnabled = codeEnabled

        // With no code set, the biometric controls stay visible but disabled, since biometric
        // access depends on an existing code.
        biometricOption.isEnabled = codeEnabled
        biometricOptionSubtitle.isEnabled = codeEnabled
        codeOption.isChecked = codeEnabled
        biometricOptionSubtitle.setText(
            if (codeEnabled) {
                R.string.access_with_biometric_subtitle_enabled
            } else {
                R.string.access_with_biometric_subtitle_disabled
            }
        )
        // The switch shows checked only when both settings hold, e.g. code off with
        // biometricEnabled true still shows unchecked.
        biometricOption.isChecked = codeEnabled && biometricEnabled
    }

    private fun onCodeOptionClick() {
        // The removal and enablement screens do the actual change; this screen only reflects it
        // through updateUiStatus in onResume.
        if (codeEnabled) {
            startActivity(Intent(this, SettingsSecurityCodeRemoveActivity::class.java))
        } else {
            startActivity(Intent(this, SettingsSecurityCodeEnableActivity::class.java))
        }
    }

    private fun onCodeChangeClick() {
        requestSecurityCodeChange.launch(
            Intent(
                this,
                RequestSecurityCodeActivity::class.java
            )
        )
    }

    private fun onBiometricOptionClick() {
        val enabled = !biometricOption.isChecked
        biometricOption.isChecked = enabled
        // The switch is set to the requested state right away, then the callback overwrites it
        // with the value the view model reports, so the switch ends up showing that value.
        auxiliaryViewModel.setBiometricAuthenticationEnabled(enabled) {
            biometricOption.isChecked = it
        }
    }
}
