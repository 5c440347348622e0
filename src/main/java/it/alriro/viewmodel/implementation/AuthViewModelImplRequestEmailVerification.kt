/*
 * Asks the server to send a verification code to an email, and only when
 * isEmailVerificationRequestSuccessful accepts the response stores the email as unverified and
 * moves the login to OTP entry.
 */
package it.alriro.viewmodel.implementation

import it.alriro.database.LoginStepEnum
import it.alriro.networking.dto.EmailVerificationRequestDto
import kotlinx.datetime.Clock

internal suspend fun AuthViewModelImpl.requestEmailVerification(email: String) {
    val emailVerificationRequestDto = EmailVerificationRequestDto(email, true)
    val resp = userProfileHttpService.requestEmailVerification(emailVerificationRequestDto)

    if (isEmailVerificationRequestSuccessful(resp)) {
        authRepository.updateUnverifiedEmail(email)

        // Clears redactedValue so a masked value copied from the earlier state is not kept.
        insertUserLoginState(
            userLoginState.value.copy(
                timestamp = Clock.System.now().toEpochMilliseconds(),
                step = LoginStepEnum.OtpForEmailVerification,
                email = email,
                redactedValue = null
            )
        )
    }
}
