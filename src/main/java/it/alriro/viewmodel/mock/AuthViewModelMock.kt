/*
 * Implements AuthViewModel with no backend. Most requests return without doing anything, and none
 * of the callbacks they receive are ever invoked.
 */
package it.alriro.viewmodel.mock

import it.alriro.db.UserLoginState
import it.alriro.viewmodel.AuthViewModel
import kotlinx.coroutines.flow.Flow

/**
 * Mock implementation of AuthViewModel.
 */
class AuthViewModelMock : AuthViewModel() {

    override val emailToRegister: String
        get() = TODO("Not yet implemented")

    override val userLoginState: Flow<UserLoginState>
        get() = TODO("Not yet implemented")

    override fun skipEmailLinking() {
        TODO("Not yet implemented")
    }

    override fun verifyDeeplink(code: String) {
        TODO("Not yet implemented")
    }

    override fun resetEmail() {
        TODO("Not yet implemented")
    }

    /**
     * onComplete is never called, so a caller waiting on logout completion is not resumed.
     */
    override fun devLogout(onComplete: () -> Unit) {
    }

    /**
     * Always returns true, whatever the current login state.
     */
    override fun popLoginStateStack(): Boolean = true

    override fun requestEmailVerification(email: String) {
    }

    override fun requestUnsubscribe(phone: String, onComplete: () -> Unit) {
    }

    /**
     * Neither onEmailNotRegistered nor onLinkedEmail is invoked for any input.
     */
    override fun requestValidationCode(
        input: String,
        onEmailNotRegistered: (String, () -> Unit) -> Unit,
        onLinkedEmail: (String) -> Unit
    ) {
    }

    override fun requestValidationCodePhoneOnly(phone: String) {
    }

    override fun startResetEmailWorkflow(phoneNumber: String, email: String) {
    }

    /**
     * Any input and code are accepted with no check and no effect.
     */
    override fun verifyOtpCode(
        input: String,
        otpCode: String
    ) {
    }

}
