/*
 * Shows the parent's profile options screen, with an email row and a registry row whose subtitles
 * follow the current user from SetupViewModel. onCreate wires the tap handlers, then starts
 * collecting the user and asks the view model to fetch it. Each user value passed to
 * onUserProfileChanged rewrites both subtitles, and a tap on a row opens its edit screen.
 */
package it.alriro.home.sidebar

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.components.BaseAuthenticatedActivity
import it.alriro.components.UiMode
import it.alriro.setup.ConfirmEmailActivity
import it.alriro.setup.ParentRegistryEditActivity
import it.alriro.ui.UiEmail
import it.alriro.ui.UiUser
import it.alriro.viewmodel.SetupViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

class ParentProfileOptionsActivity: BaseAuthenticatedActivity(UiMode.Light) {

    // viewModels
    private val setupViewModel: SetupViewModel by viewModel()

    // views
    private lateinit var emailOption: View
    private lateinit var emailOptionSubtitle: TextView
    private lateinit var registryOption: View
    private lateinit var registryOptionSubtitle: TextView

    // override
    override val layoutResId: Int = R.layout.activity_parent_profile_options

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupUiBehavior()
        bindCollectors()
    }

    override fun bindViews() {
        emailOption = findViewById(R.id.option_email)
        emailOptionSubtitle = findViewById(R.id.option_email_subtitle)
        registryOption = findViewById(R.id.option_registry)
        registryOptionSubtitle = findViewById(R.id.option_registry_subtitle)
    }

    /**
     * Reads the lateinit views, so bindViews must already have assigned them, or Kotlin throws on
     * the first access.
     */
    private fun setupUiBehavior() {
        // Row and subtitle share one handler, so a tap on either opens the same screen.
        emailOption.setOnClickListener { onEmailOptionClick() }
        emailOptionSubtitle.setOnClickListener { onEmailOptionClick() }
        registryOption.setOnClickListener { onRegistryOptionClick() }
        registryOptionSubtitle.setOnClickListener { onRegistryOptionClick() }
    }

    /**
     * The collector is registered before fetchUser is called, and onUserProfileChanged handles
     * every user value it receives.
     */
    private fun bindCollectors() {
        setupViewModel.user.collectWhenStarted(this, ::onUserProfileChanged)
        setupViewModel.fetchUser()
    }

    private fun onEmailOptionClick() {
        startActivity(Intent(this, ConfirmEmailActivity::class.java))
    }

    private fun onRegistryOptionClick() {
        startActivity(Intent(this, ParentRegistryEditActivity::class.java))
    }

    /**
     * A null user is allowed: the email becomes null and registryInfo becomes null, so both
     * subtitles fall back to their default labels.
     */
    private fun onUserProfileChanged(user: UiUser?) {
        setupEmailView(user?.email)
        setupRegistryView(user)
    }

    private fun setupEmailView(email: UiEmail?) {
        // Only a Verified email shows its address; any other UiEmail, or null, shows the
        // confirm_email prompt instead.
        if (email is UiEmail.Verified) {
            emailOptionSubtitle.text = email.address
        } else {
            emailOptionSubtitle.setText(R.string.confirm_email)
        }
    }

    private fun setupRegistryView(user: UiUser?) {
        val registryInfo = user?.registryInfo

        // A blank value such as "   " counts as missing and gets the default label.
        if (!registryInfo.isNullOrBlank()) {
            // Se il registryInfo c'è, lo mostro direttamente come sottotitolo
            registryOptionSubtitle.text = registryInfo
        } else {
            // Altrimenti, mostro l'etichetta da sostituire
            registryOptionSubtitle.setText(R.string.parent_registry_subtitle)
        }
    }
}
