package it.alriro.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.components.BaseWebViewActivity
import it.alriro.home.HomeActivity
import it.alriro.showErrorMessage
import it.alriro.viewmodel.AuxiliaryViewModel
import it.alriro.viewmodel.SetupViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Web page showing the privacy policy. Read-only it can only be closed; otherwise its confirm
 * button records the user's consent and the start continues from HomeActivity.
 */
class PrivacyPolicyActivity : BaseWebViewActivity() {

    private val auxiliaryViewModel: AuxiliaryViewModel by viewModel()
    private val setupViewModel: SetupViewModel by viewModel()

    companion object {
        fun getIntent(context: Context, readOnly: Boolean): Intent =
            Intent(context, PrivacyPolicyActivity::class.java)
                .putExtra("extras.privacyPolicy.readOnly", readOnly)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.privacy_policy_title)
        // Defaults to true, so an intent without the extra only shows the page and cannot record
        // consent.
        val readOnly = intent.getBooleanExtra("extras.privacyPolicy.readOnly", true)
        // Back is enabled only in read-only mode; in consent mode the confirm button is the way
        // forward.
        setBackEnabled(readOnly)

        val confirmButton = findViewById<View>(R.id.confirm_button)
        confirmButton.visibility = if (readOnly) View.GONE else View.VISIBLE
        confirmButton.setOnClickListener {
            // HomeActivity starts only from this callback, after the consent call hands control
            // back.
            setupViewModel.markPrivacyPolicyAsConfirmed {
                // HomeActivity routes the user to the next step of the set-up.
                startActivity(Intent(this, HomeActivity::class.java))
                // Finishing keeps Back in HomeActivity from returning to the consent page.
                finish()
            }
        }
        // Errors from the consent call are shown as messages, and the page stays open.
        setupViewModel.genericError.collectWhenStarted(this) { showErrorMessage(it) }

        loadUrl(
            if (readOnly) auxiliaryViewModel.privacyPolicyPageReadOnlyUrl
            else auxiliaryViewModel.privacyPolicyPageUrl
        )
    }
}
