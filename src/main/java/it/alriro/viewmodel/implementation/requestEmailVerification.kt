/*
 * Sends an email verification request, with an optional OTP, and acts only if the response is
 * judged successful; otherwise nothing happens.
 */
package it.alriro.viewmodel.implementation

import it.alriro.networking.dto.EmailVerificationRequestDto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun requestEmailVerification(
    email: String,
    sendOtp: Boolean,
    impl: SetupViewModelImpl,
    onSuccess: () -> Unit
) {
    val data = EmailVerificationRequestDto(
        email = email,
        sendOtp = sendOtp
    )
    val response = impl.userProfileHttpService.requestEmailVerification(data)
    val emailVerificationRequestOk = impl.isEmailVerificationRequestSuccessful(response)
    if (emailVerificationRequestOk) {
        // The email is stored as unverified before the callback runs on the main thread.
        impl.authRepository.updateUnverifiedEmail(email)

        withContext(Dispatchers.Main) {
            onSuccess()
        }
    }
}
