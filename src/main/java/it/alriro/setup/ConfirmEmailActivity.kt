/*
 * Shows which of three email states the signed-in user is in (missing, not verified, verified) and
 * lets them send a verification request for the address in the visible field. Each value of the
 * view model's user flow goes to onUserProfileChanged. That method makes exactly one of the three
 * layouts visible and binds the confirm button to that layout's field. While the activity is
 * resumed, a main-looper handler calls fetchUser every 15 seconds, so the screen follows changes
 * made elsewhere. A successful request shows a dialog, and dismissing the dialog finishes the
 * activity.
 */
package it.alriro.setup

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.components.BaseAuthenticatedActivity
import it.alriro.components.ThemeConstraintLayout
import it.alriro.components.UiMode
import it.alriro.showErrorMessage
import it.alriro.ui.UiEmail
import it.alriro.ui.UiUser
import it.alriro.viewmodel.SetupViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class ConfirmEmailActivity : BaseAuthenticatedActivity(UiMode.Light) {
    override val layoutResId = R.layout.activity_confirm_email

    private val setupViewModel: SetupViewModel by viewModel()

    private lateinit var contentRoot: ThemeConstraintLayout
    private lateinit var layoutEmailMissing: ViewGroup
    private lateinit var layoutEmailUnverified: ViewGroup
    private lateinit var layoutEmailVerified: ViewGroup

    private lateinit var missingEmailField: EditText
    private lateinit var unverifiedEmailField: EditText
    private lateinit var verifiedEmailField: EditText

    /**
     * The runnable posts itself again after each fetch, so the loop keeps running until
     * removeCallbacks in onPause ends it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val runnableCode = object : Runnable {
        override fun run() {
            setupViewModel.fetchUser()
            handler.postDelayed(this, 15_000) // 15 seconds
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindCollectors()
    }

    override fun onResume() {
        super.onResume()
        // post runs the runnable at once, so a fetch happens as soon as the screen resumes, then
        // every 15 seconds after that.
        handler.post(runnableCode)
    }

    override fun onPause() {
        super.onPause()
        // Without this the polling would go on while paused. Each later onResume would also start
        // another self-posting loop on top of the old one.
        handler.removeCallbacks(runnableCode)
    }

    /**
     * The load*Layout methods read every lateinit view field assigned here. A user update arriving
     * before this runs would throw UninitializedPropertyAccessException.
     */
    override fun bindViews() {
        contentRoot = findViewById(R.id.content_root)
        layoutEmailMissing = findViewById(R.id.layout_confirm_email_missing)
        layoutEmailUnverified = findViewById(R.id.layout_confirm_email_unverified)
        layoutEmailVerified = findViewById(R.id.layout_confirm_email_verified)

        missingEmailField = findViewById(R.id.parent_missing_email_field)
        unverifiedEmailField = findViewById(R.id.parent_unverified_email_field)
        verifiedEmailField = findViewById(R.id.parent_verified_email_field)
    }

    private fun bindCollectors() {
        setupViewModel.user.collectWhenStarted(this, ::onUserProfileChanged)
        setupViewModel.genericError.collectWhenStarted(this, this::showErrorMessage)
    }

    internal fun onUserProfileChanged(user: UiUser?) {
        // A null user and a user with a null email both map to Missing. For example, user = null
        // shows the missing-email layout.
        when (val email = user?.email ?: UiEmail.Missing) {
            is UiEmail.Missing -> loadMissingEmailLayout()
            is UiEmail.NotVerified -> loadUnverifiedEmailLayout(email)
            is UiEmail.Verified -> loadVerifiedEmailLayout(email)
        }
    }

    private fun loadMissingEmailLayout() {
        layoutEmailMissing.visibility = VISIBLE
        layoutEmailUnverified.visibility = GONE
        layoutEmailVerified.visibility = GONE

        contentRoot.setConfirmText(R.string.confirm)
        contentRoot.setOnConfirmClicked {
            requestEmailVerification(missingEmailField.text)
        }
    }

    private fun loadUnverifiedEmailLayout(email: UiEmail.NotVerified) {
        layoutEmailMissing.visibility = GONE
        layoutEmailUnverified.visibility = VISIBLE
        layoutEmailVerified.visibility = GONE

        // The field is filled only while blank, so text the user has typed is not overwritten by
        // each poll's user update.
        if (unverifiedEmailField.text.isNullOrBlank())
            unverifiedEmailField.setText(email.address)

        contentRoot.setConfirmText(R.string.send_verification_email)
        contentRoot.setOnConfirmClicked {
            requestEmailVerification(unverifiedEmailField.text)
        }
    }

    private fun loadVerifiedEmailLayout(email: UiEmail.Verified) {
        layoutEmailMissing.visibility = GONE
        layoutEmailUnverified.visibility = GONE
        layoutEmailVerified.visibility = VISIBLE

        if (verifiedEmailField.text.isNullOrBlank())
            verifiedEmailField.setText(email.address)

        // The verified state still sends a verification request, using the verified field's text,
        // only under the Confirm label.
        contentRoot.setConfirmText(R.string.confirm)
        contentRoot.setOnConfirmClicked {
            requestEmailVerification(verifiedEmailField.text)
        }
    }

    private fun requestEmailVerification(email: Editable?) {
        // A null Editable becomes an empty string, so the view model always receives a non-null
        // address.
        val emailAddress = email?.toString().orEmpty()
        setupViewModel.requestEmailVerification(emailAddress, false) { onEmailVerificationRequested() }
    }

    private fun onEmailVerificationRequested() {
        // Both the OK button and a back-press dismiss the dialog, so either one triggers the
        // listener that finishes the activity.
        AlertDialog.Builder(this)
            .setTitle(R.string.success)
            .setMessage(R.string.email_verification_request_succeeded)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .setOnDismissListener { finish() }
            .show()
    }
}
