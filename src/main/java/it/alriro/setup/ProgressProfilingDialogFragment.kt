/*
 * Shows a non-cancelable full-screen sheet that tracks three profile steps: parent details, a
 * verified email and an enabled security code. On each resume it asks the shared setup view model
 * to refetch the user. The collected user then sets the three checkable buttons. Once all three
 * steps are done, the sheet closes itself and shows a success page instead. Tapping an unchecked
 * step opens the activity that completes it, and coming back from that activity triggers the
 * refetch.
 */
package it.alriro.setup

import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentManager
import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.components.CheckableButton
import it.alriro.components.FullScreenBottomSheetDialog
import it.alriro.components.SuccessPage
import it.alriro.components.ThemeConstraintLayout
import it.alriro.components.setOnClickListener
import it.alriro.home.sidebar.security.SettingsSecurityCodeEnableActivity
import it.alriro.ui.UiEmail
import it.alriro.ui.UiUser
import it.alriro.viewmodel.SetupViewModel
import org.koin.androidx.viewmodel.ext.android.activityViewModel

internal class ProgressProfilingDialogFragment : FullScreenBottomSheetDialog() {

    /**
     * Scoped to the activity, so the user state is shared with the host screen rather than owned
     * by this sheet.
     */
    private val setupViewModel by activityViewModel<SetupViewModel>()
    private lateinit var contentRoot: ThemeConstraintLayout
    private lateinit var checkableRegistry: CheckableButton
    private lateinit var checkableEmail: CheckableButton
    private lateinit var checkableSecurityCode: CheckableButton
    private lateinit var dismissButton: View

    override val layoutResId: Int = R.layout.fragment_progress_profiling

    companion object {
        private const val DIALOG_TAG = "tag.progressProfiling"

        fun newInstance(): ProgressProfilingDialogFragment {
            return ProgressProfilingDialogFragment().apply {
                // Back presses and outside taps cannot close it, so only the later button or a
                // completed profile dismisses it.
                isCancelable = false
            }
        }
    }

    override fun View.bindViews() {
        contentRoot = findViewById(R.id.content_root)
        checkableRegistry = findViewById(R.id.checkable_registry)
        checkableEmail = findViewById(R.id.checkable_email)
        checkableSecurityCode = findViewById(R.id.checkable_security_code)
        dismissButton = findViewById(R.id.later_button)
    }

    override fun setupUiBehavior() {
        checkableRegistry.setOnClickListener(800L) { onRegistryClicked(checkableRegistry) }
        checkableEmail.setOnClickListener(800L) { onEmailClicked(checkableEmail) }
        checkableSecurityCode.setOnClickListener(800L) {
            onSecurityCodeClicked(checkableSecurityCode)
        }
        dismissButton.setOnClickListener(800L) { dismiss() }
    }

    override fun bindCollectors() {
        setupViewModel.user.collectWhenStarted(this, ::onUserChanged)
    }

    override fun onResume() {
        super.onResume()
        // Refetching on every resume is what updates the checks after the user returns from a
        // step's activity.
        setupViewModel.fetchUser()
    }

    private fun onUserChanged(user: UiUser?) {
        // A null user leaves the buttons in their current state.
        user ?: return
        // For example, a blank surname leaves the registry step unchecked even when the name and
        // fiscal code are filled in.
        val isParentInfoCompiled = !user.name.isNullOrBlank()
                && !user.surname.isNullOrBlank()
                && !user.fiscalCode.isNullOrBlank()
        val isEmailVerified = user.email is UiEmail.Verified
        val isSecurityCodeEnabled = user.codeEnabled

        val isProfileCompleted = isParentInfoCompiled
                && isEmailVerified
                && isSecurityCodeEnabled

        if (isProfileCompleted) {
            // In this branch the checks are not updated, because the sheet is replaced by the
            // success page.
            dismiss()
            val success = SuccessPage.newInstance(
                title = getString(R.string.registration_completed),
                message = getString(R.string.registration_completed_message)
            )
            success.show(parentFragmentManager)
        } else {
            checkableRegistry.isChecked = isParentInfoCompiled
            checkableEmail.isChecked = isEmailVerified
            checkableSecurityCode.isChecked = isSecurityCodeEnabled
        }
    }

    private fun onRegistryClicked(button: CheckableButton) {
        // A checked step is already done, so tapping it does nothing.
        if (!button.isChecked) {
            startActivity(Intent(activity, ParentRegistryEditActivity::class.java))
        }
    }

    private fun onEmailClicked(button: CheckableButton) {
        if (!button.isChecked) {
            startActivity(Intent(activity, ConfirmEmailActivity::class.java))
        }
    }

    private fun onSecurityCodeClicked(button: CheckableButton) {
        if (!button.isChecked) {
            startActivity(Intent(activity, SettingsSecurityCodeEnableActivity::class.java))
        }
    }

    fun show(fragmentManagerProvider: () -> FragmentManager) {
        // If the provider throws, the failure is swallowed and the dialog is not shown.
        runCatching { fragmentManagerProvider() }.getOrNull()
            ?.let {
                this.show(it)
            }
    }

    private fun show(fragmentManager: FragmentManager) {
        // The fixed tag identifies this dialog inside the given fragment manager.
        show(fragmentManager, DIALOG_TAG)
    }

}
