/*
 * Hosts the login flow and switches its content as the view model's login step changes. The step
 * stream from AuthViewModel is mapped to one fragment loader each, and the Home step starts
 * HomeActivity and closes this screen. The shared title, confirm button and skip-email link live
 * in this activity, and the current fragment configures them through setup and
 * updateConfirmButtonState. Back presses first ask the view model to pop a login state and close
 * the activity only when it returns false. Deep-link codes arriving at creation or through
 * onNewIntent are passed to verifyDeeplink.
 */
package it.alriro.auth

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowInsetsCompat

import com.pellalix.kmpnotifier.permission.permissionUtil

import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.showErrorMessage
import it.alriro.components.BaseActivity
import it.alriro.components.BottomSheetHelpOptionsDialog
import it.alriro.components.UiMode
import it.alriro.components.setOnClickListener
import it.alriro.database.LoginStepEnum
import it.alriro.home.HomeActivity
import it.alriro.home.sidebar.HelpCenterActivity
import it.alriro.utils.dp
import it.alriro.utils.takeIfNotBlank
import it.alriro.viewmodel.AuthViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Uses the dark UI mode of BaseActivity and supplies its layout, its view binding and its inset
 * handling.
 */
class LoginActivity : BaseActivity(uiMode = UiMode.Dark) {

    override val layoutResId: Int = R.layout.activity_login

    /**
     * The views below are lateinit because bindViews assigns them; reading one before that throws.
     */
    private lateinit var loginRoot: View
    private lateinit var titleView: TextView
    private lateinit var fragmentContainer: FrameLayout
    private lateinit var confirmButton: Button
    private lateinit var accessProblems: View
    private lateinit var skipEmailLinking: View

    private val authViewModel: AuthViewModel by viewModel()

    private val permissionUtil by permissionUtil()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only a cold start passes through here; deep links that arrive while the activity is
        // running go through onNewIntent instead.
        handleDeepLink(intent)

        // Observe login state
        authViewModel.userLoginState.collectWhenStarted(this) { loginUserData ->
            when (loginUserData.step) {
                LoginStepEnum.Idle -> {
                    // do nothing
                }

                // Each branch below replaces the fragment container, so the newest step decides
                // what is on screen.
                LoginStepEnum.Login -> {
                    loadMainFragment()
                }

                // For SMS login the destination is the raw phone number or an empty string. The
                // shown text prefers redactedValue and falls back to the phone, for example when
                // redactedValue is blank.
                LoginStepEnum.OtpForSmsLogin -> {
                    loadVerifyOtpFragment(
                        loginUserData.phone ?: "",
                        true,
                        false,
                        loginUserData.redactedValue.takeIfNotBlank() ?: loginUserData.phone,
                        "SmsLogin"
                    )
                }

                // Email login is the only OTP step that passes isDeeplink as true.
                LoginStepEnum.OtpForEmailLogin -> {
                    loadVerifyOtpFragment(
                        loginUserData.email ?: "",
                        false,
                        true,
                        loginUserData.redactedValue.takeIfNotBlank() ?: loginUserData.email,
                        "EmailLogin"
                    )
                }

                LoginStepEnum.EmailLinking -> {
                    loadLinkEmailFragment(authViewModel.emailToRegister)
                }

                LoginStepEnum.ResetEmailStartWorkflow -> {
                    loadResetEmailFragment()
                }

                // The reset and verification OTP steps show the raw phone or email as the display
                // text rather than a redacted value.
                LoginStepEnum.ResetEmailValidateSmsOtp -> {
                    loadVerifyOtpFragment(
                        loginUserData.phone ?: "",
                        true,
                        false,
                        loginUserData.phone,
                        "EmailResetValidateSms"
                    )
                }

                LoginStepEnum.ResetEmailValidateEmailOtp -> {
                    loadVerifyOtpFragment(
                        loginUserData.email ?: "",
                        false,
                        false,
                        loginUserData.email,
                        "EmailResetValidateEmail"
                    )
                }

                LoginStepEnum.OtpForEmailVerification -> {
                    loadVerifyOtpFragment(
                        loginUserData.email ?: "",
                        false,
                        false,
                        loginUserData.email,
                        "EmailVerification"
                    )
                }

                LoginStepEnum.LoginPhoneOnly -> {
                    loadPhoneOnlyLoginFragment()
                }

                // Reaching Home ends the flow, and this activity is finished.
                LoginStepEnum.Home -> {
                    onLoginFlowCompleted()
                }
            }
        }

        // Observe generic errors
        authViewModel.genericError.collectWhenStarted(this) {
            this@LoginActivity.showErrorMessage(it)
        }

        accessProblems.setOnClickListener {
            openHelpDialog()
        }

        // فعال‌سازی onBackPressed
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        // A failed notification permission request is only printed, so login goes on without it.
        try {
            permissionUtil.askNotificationPermission()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLink(intent) // مدیریت deeplink در زمان اجرای برنامه
    }

    /**
     * The code is read from the "code" query parameter of the intent URI. A null intent, a URI
     * with no data, or an empty code does nothing.
     */
    private fun handleDeepLink(intent: Intent?) {
        val code = intent?.data?.getQueryParameter("code")
        if (!code.isNullOrEmpty()) {
            authViewModel.verifyDeeplink(code)
        }
    }

    /**
     * The callback is always enabled, so every back press reaches the view model first. The
     * activity closes only when popLoginStateStack returns false.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (!authViewModel.popLoginStateStack()) {
                finishAfterTransition()
            }
        }
    }

    override val resizableView: View get() = loginRoot

    override fun bindViews() {
        loginRoot = findViewById(R.id.login_root)
        titleView = findViewById(R.id.title)
        fragmentContainer = findViewById(R.id.fragment_container)
        confirmButton = findViewById(R.id.confirm_button)
        accessProblems = findViewById(R.id.access_problems)
        skipEmailLinking = findViewById(R.id.skip_email_linking)
    }

    private fun loadPhoneOnlyLoginFragment() {
            LoginPhoneOnlyFragment.newInstance().replace(
                "tag.loginPhoneOnlyFragment",
            ) {
                supportFragmentManager
            }
    }

    private fun loadVerifyOtpFragment(
        rawDestination: String,
        isFromSms: Boolean,
        isDeeplink: Boolean,
        redactedValue: String?,
        fragmentType: String
    ) {
        // The fragmentType suffix gives each OTP step its own tag, for example
        // "tag.loginVerifyOtpFragmentSmsLogin" for SMS login.
        LoginVerifyOtpFragment.newInstanceForLogin(
            rawDestination,
            isFromSms,
            isDeeplink,
            redactedValue,
        ).replace(
            "tag.loginVerifyOtpFragment" + fragmentType,
        ) {
            supportFragmentManager
        }
    }

    private fun loadMainFragment() {
            LoginMainFragment.newInstance().replace(
                "tag.loginMainFragment",
            ) {
                supportFragmentManager
            }
    }

    private fun loadLinkEmailFragment(prepopulatedEmail: String?) {
            LoginLinkEmailFragment.newInstance(prepopulatedEmail).replace(
                LoginLinkEmailFragment.DIALOG_TAG,
                true,
            ) {
                supportFragmentManager
            }
    }

    private fun loadResetEmailFragment() {
            ResetEmailFragment.newInstance().replace(
                ResetEmailFragment.DIALOG_TAG,
                true,
            ) {
                supportFragmentManager
            }
    }

    private fun openHelpDialog() {
        BottomSheetHelpOptionsDialog(this)
            .setOnResetEmailClicked {
                authViewModel.resetEmail()
            }
            .setOnHelpCenterClicked {
                openHelpCenter()
            }
            .show()
    }

    private fun openHelpCenter() {
        HelpCenterActivity.start(this, "Login")
    }

    /**
     * With the keyboard open, the confirm button sits 8dp above the bottom, and 48dp otherwise.
     * The params are assigned back to the button so the new margin takes effect.
     */
    override fun onApplyWindowsInsets(insets: WindowInsetsCompat) {
        val keyboardOpen = insets.isVisible(WindowInsetsCompat.Type.ime())
        val marginParams = confirmButton.layoutParams as ViewGroup.MarginLayoutParams
        marginParams.bottomMargin = if (keyboardOpen) 8.dp.toInt() else 48.dp.toInt()
        confirmButton.layoutParams = marginParams
    }

    /**
     * Fills in the shared title and button for the current fragment. It always disables the
     * confirm button, so the caller must enable it again through updateConfirmButtonState once its
     * input is valid.
     */
    fun setup(
        title: String,
        confirm: String,
        onConfirm: () -> Unit,
        isSkipEmailVisible: Boolean = false,
    ) {
        this@LoginActivity.titleView.text = title
        this@LoginActivity.confirmButton.text = confirm
        this@LoginActivity.confirmButton.setOnClickListener(800L) {
            onConfirm()
        }
        updateConfirmButtonState(false)
        // The skip link is shown with a handler only when asked for. Otherwise it is hidden and
        // its listener is cleared, so a stale handler from an earlier fragment cannot fire.
        if (isSkipEmailVisible) {
            skipEmailLinking.visibility = View.VISIBLE
            skipEmailLinking.setOnClickListener(800L) {
                authViewModel.skipEmailLinking()
            }
        } else {
            skipEmailLinking.visibility = View.GONE
            skipEmailLinking.setOnClickListener(null)
        }
    }

    private fun onLoginFlowCompleted() {
        startActivity(Intent(this@LoginActivity, HomeActivity::class.java))
        finish()
    }

    fun updateConfirmButtonState(isEnabled: Boolean) {
        this@LoginActivity.confirmButton.isEnabled = isEnabled
    }
}
