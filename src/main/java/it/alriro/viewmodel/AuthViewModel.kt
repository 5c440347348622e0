/*
 * Declares the authentication contract: deep-link and OTP verification, requesting validation
 * codes by email or phone, email linking and reset, unsubscribe and a dev logout. It also exposes
 * the login state as a Flow and a popLoginStateStack step.
 */
package it.alriro.viewmodel

import it.alriro.db.UserLoginState

import kotlinx.coroutines.flow.Flow

abstract class AuthViewModel : ViewModel() {
    abstract fun verifyDeeplink(code: String)
    abstract fun verifyOtpCode(input: String, otpCode: String)
    abstract fun devLogout(
        onComplete: () -> Unit
    )
    /**
     * onEmailNotRegistered receives the previous email and a callback for popping state, while
     * onLinkedEmail receives a string.
     */
    abstract fun requestValidationCode(
        input: String,
        onEmailNotRegistered: ((oldEmail: String, popStateCB: () -> Unit) -> Unit),
        onLinkedEmail: (String) -> Unit
    )
    abstract fun requestValidationCodePhoneOnly(phone: String)
    /**
     * Nullable, so callers must handle the case where no email is pending registration.
     */
    abstract val emailToRegister: String?
    abstract val userLoginState: Flow<UserLoginState>
    abstract fun popLoginStateStack(): Boolean
    abstract fun startResetEmailWorkflow(phoneNumber: String, email: String)
    abstract fun skipEmailLinking()
    abstract fun requestEmailVerification(email: String)
    abstract fun resetEmail()
    abstract fun requestUnsubscribe(phone: String, onComplete: () -> Unit)
}
