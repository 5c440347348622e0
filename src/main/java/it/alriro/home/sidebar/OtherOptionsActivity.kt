/*
 * Shows a light-mode options screen where three rows open the terms of service, the third-party
 * library list built by LibsBuilder, and account deletion. In debug builds, per
 * BuildConfiguration.isDebug, it also shows a developer logout button. That button calls
 * AuthViewModel.devLogout and, in its callback, closes the task's activities and ends the process.
 */
package it.alriro.home.sidebar

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.mikepenz.aboutlibraries.LibsBuilder
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import it.alriro.R
import it.alriro.components.BaseAuthenticatedActivity
import it.alriro.components.UiMode
import it.alriro.config.BuildConfiguration
import it.alriro.viewmodel.AuthViewModel
import kotlin.system.exitProcess

class OtherOptionsActivity : BaseAuthenticatedActivity(UiMode.Light) {

    override val layoutResId = R.layout.activity_other_options

    private val authViewModel: AuthViewModel by viewModel()
    private val buildConfig: BuildConfiguration by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<View>(R.id.option_tos).setOnClickListener {
            startActivity(Intent(this, TermOfServiceActivity::class.java))
        }
        findViewById<View>(R.id.option_third_party_libs).setOnClickListener {
            // LibsBuilder starts its own activity listing the bundled libraries, with the title
            // taken from the third_party_libs string.
            LibsBuilder()
                .withActivityTitle(getString(R.string.third_party_libs))
                .start(this)
        }
        findViewById<View>(R.id.option_delete_account).setOnClickListener {
            startActivity(Intent(this, DeleteAccountActivity::class.java))
        }

        // Debug builds only: log out and terminate the process
        if (buildConfig.isDebug) {
            val btn = findViewById<View>(R.id.dev_logout_button)
            // The button is made visible only here, so in non-debug builds it keeps whatever
            // visibility the layout gives it and has no click listener.
            btn.visibility = View.VISIBLE
            btn.setOnClickListener {
                authViewModel.devLogout {
                    // Runs only inside devLogout's callback, so the process ends after the logout
                    // step, with exit status 0.
                    finishAffinity()
                    exitProcess(0)
                }
            }
        }
    }
}
