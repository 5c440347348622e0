/*
 * Hides the screen behind an unlock overlay when the access code is enabled and the user has not
 * interacted for five minutes. On each resume it checks the lock and shows either the biometric
 * prompt or the PIN overlay. Both paths end in removeOverlay, followed by redeliverBlockedPayload,
 * which hands a payload saved with blockPayload to the subclass. The interaction timestamp lives
 * in the companion, so every subclass shares it. Adding or removing an overlay also switches how
 * the window reacts to the keyboard.
 */
package it.alriro.components

import android.content.Intent
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import it.alriro.R
import it.alriro.auth.UnauthorizedReceiver
import it.alriro.home.sidebar.security.SettingsSecurityCodeResetActivity
import it.alriro.viewmodel.AuxiliaryViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Activity base per tutte le schermate che richiedono autenticazione PIN o biometrica.
 *
 * Gestisce automaticamente:
 * - Ritenzione del payload quando l’utente deve sbloccare l'app
 * - Prompt biometrico o PIN temporizzato
 */
abstract class BaseAuthenticatedActivity(
    uiMode: UiMode = UiMode.Light,
) : BaseActivity(uiMode) {

    companion object {
        /**
         * 5 * 60 * 1000 = 300000 ms, which is five minutes.
         */
        private const val USER_INTERACTION_TIMEOUT = 5 * 60 * 1000L
        /**
         * Shared by every activity extending this class, so moving between them inside the window
         * does not relock. It starts at 0, so the first check after process start locks whenever
         * the code is enabled.
         */
        private var lastUserInteraction: Long = 0L
    }

    private val auxiliaryViewModel: AuxiliaryViewModel by viewModel()
    private val biometricManager: BiometricManager by lazy {
        BiometricManager.from(this)
    }
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo

    /**
     * A successful reset removes the overlay but does not redeliver the blocked payload.
     */
    private val resetSecurityCodeLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            this.getRootView()?.let {
                removeOverlay(it)
            }
        }
    }

    /**
     * Holds at most one overlay, because addOverlay removes the current one before adding another.
     */
    private var overlay: View? = null
    private val unauthorizedReceiver = UnauthorizedReceiver()
    /**
     * Kept until an unlock path consumes it. A later blockPayload call replaces any earlier
     * payload.
     */
    private var blockedPayloadData: Map<String, *>? = null

    override val resizableView: View? get() = findViewById(R.id.content_root)

    protected val codeEnabled: Boolean
        get() = auxiliaryViewModel.isAccessCodeEnabled

    /**
     * Requires the access code as well, so biometrics alone never cause a lock.
     */
    protected val biometricEnabled: Boolean
        get() = hasBiometricSupport() && codeEnabled && auxiliaryViewModel.isBiometricEnabled

    /**
     * Example: last interaction 240000 ms ago gives 240000 < 300000, so this is true and the
     * screen stays unlocked.
     */
    private val userHasInteractedRecently: Boolean
        get() = (System.currentTimeMillis() - lastUserInteraction) < USER_INTERACTION_TIMEOUT

    override fun onResume() {
        unauthorizedReceiver.register(this)
        super.onResume()
        // Runs on every resume, so returning to the app after five idle minutes relocks it.
        if (!isLocked()) return
        if (biometricEnabled) {
            showBiometricPrompt()
        } else {
            requestPin()
        }
    }

    override fun onPause() {
        unauthorizedReceiver.unregister(this)
        super.onPause()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Every touch or key event refreshes the shared timestamp, so only five idle minutes
        // trigger a lock.
        lastUserInteraction = System.currentTimeMillis()
    }

    protected fun hasBiometricSupport(): Boolean {
        // Accepts weak or strong biometrics. Any result other than BIOMETRIC_SUCCESS, such as no
        // enrolled biometrics, makes callers fall back to the PIN.
        val rst = biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
                    or
                    BiometricManager.Authenticators.BIOMETRIC_STRONG
        )
        return rst == BiometricManager.BIOMETRIC_SUCCESS
    }

    private fun showBiometricPrompt() {
        // The overlay is added first so the content stays hidden while the system prompt is
        // showing.
        addBiometricOverlay()
        val executor = ContextCompat.getMainExecutor(this)
        biometricPrompt = BiometricPrompt(this, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    when (errorCode) {
                        // Cancelling, or pressing the "use code" button, switches to the PIN
                        // overlay. addOverlay then replaces the biometric overlay.
                        BiometricPrompt.ERROR_USER_CANCELED,
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON -> requestPin()

                        else -> {
                            Toast.makeText(
                                applicationContext,
                                "Errore di autenticazione (codice $errorCode: $errString)",
                                Toast.LENGTH_SHORT
                            ).show()
                            // Any other error shows a toast and then closes this activity and the
                            // ones below it in the task.
                            finishAffinity()
                        }
                    }
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    // If no root view is found, the overlay stays and no payload is redelivered.
                    this@BaseAuthenticatedActivity.getRootView()?.let {
                        removeOverlay(it)
                        redeliverBlockedPayload()
                    }
                }
            })
        // A negative button text is mandatory when device credentials are not allowed. Here that
        // button leads to the PIN.
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.biometric_access_title))
            .setConfirmationRequired(false)
            .setNegativeButtonText(getString(R.string.biometric_access_use_code))
            .build()
        biometricPrompt.authenticate(promptInfo)
    }

    private fun requestPin() {
        // Posting defers the overlay swap until the current callback, such as the biometric error,
        // has returned.
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            addPinOverlay()
        }
    }

    private fun createPinOverlayView(rootView: ViewGroup): PinRequestView {
        val pinRequestView = PinRequestView(this, biometricEnabled = biometricEnabled, canReset = true).apply {
            // The entered PIN is checked by plain string equality against the stored code.
            setValidator { enteredPin -> auxiliaryViewModel.accessCode == enteredPin }
            setOnValidPinEnteredListener {
                removeOverlay(rootView)
                redeliverBlockedPayload()
            }
            setOnBiometricClickedListener {
                showBiometricPrompt()
            }
            setOnResetClickedListener {
                val intent = Intent(this@BaseAuthenticatedActivity, SettingsSecurityCodeResetActivity::class.java)
                resetSecurityCodeLauncher.launch(intent)
            }
        }
        return pinRequestView
    }

    private fun createBiometricOverlayView(): View {
        return BiometricRequestView(this)
    }

    private fun addBiometricOverlay() {
        addOverlay { createBiometricOverlayView() }
    }

    private fun addPinOverlay() {
        addOverlay { createPinOverlayView(it) }
    }

    /**
     * The builder receives the root view so the PIN overlay can later remove itself from that same
     * parent.
     */
    private fun addOverlay(builder: (ViewGroup) -> View) {
        val rootView = this.getRootView() ?: return
        overlay?.let { removeOverlay(rootView) }
        windowAdjustResize(rootView, true)
        rootView.addView(
            builder(rootView).also { overlay = it }
        )
        // Focus the PIN field shortly after the overlay has been added.
        rootView.postDelayed({
            // The overlay is read again after the 100 ms delay, so a replaced or removed overlay
            // is handled. Only a PinRequestView is focused.
            overlay?.let {
                (it as? PinRequestView)?.focus()
            }
        }, 100)
    }

    private fun removeOverlay(rootView: ViewGroup) {
        // Does nothing when there is no overlay, so a second call is a no-op.
        overlay?.let {
            rootView.removeView(it)
            windowAdjustResize(rootView, false)
            overlay = null
        }
    }

    open fun onBlockedPayloadRedelivered(payloadData: Map<String, *>) {
    }

    private fun redeliverBlockedPayload() {
        val data = blockedPayloadData ?: return
        // Refreshing the timestamp keeps isLocked false for the next five minutes while the
        // subclass handles the payload.
        lastUserInteraction = System.currentTimeMillis()
        onBlockedPayloadRedelivered(data)
        blockedPayloadData = null
    }

    /**
     * Example: with the code enabled and the last interaction six minutes ago, 360000 >= 300000,
     * so the result is true.
     */
    fun isLocked(): Boolean = when {
        userHasInteractedRecently -> {
            false
        }

        !codeEnabled -> {
            false
        }

        else -> {
            true
        }
    }

    /**
     * The stored payload is delivered only after an unlock through the PIN or biometrics.
     */
    fun blockPayload(payloadData: Map<String, *>) {
        blockedPayloadData = payloadData
    }

    private fun windowAdjustResize(
        rootView: ViewGroup,
        adjust: Boolean,
    ) {
        if (adjust) {
            // On API 30 and above the window draws behind the system bars, and the root is padded
            // by the keyboard height. Older versions pan the window and show the keyboard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false)
                rootView.setOnApplyWindowInsetsListener { _, insets ->
                    val imeInsets = insets.getInsets(WindowInsets.Type.ime())
                    rootView.setPadding(0, 0, 0, imeInsets.bottom)
                    insets
                }
            } else {
                @Suppress("DEPRECATION")
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(true)
                // The listener is replaced rather than cleared, so later inset passes keep the
                // bottom padding at zero.
                rootView.setOnApplyWindowInsetsListener { _, insets ->
                    rootView.setPadding(0, 0, 0, 0)
                    insets
                }
            } else {
                @Suppress("DEPRECATION")
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED)
            }
        }
    }

}
