/*
 * Moves the login state to the OTP step that matches the channel the server chose for sending the
 * code.
 */
package it.alriro.viewmodel.implementation

import it.alriro.database.LoginStepEnum
import it.alriro.networking.dto.RequestValidationCodeResponseDto
import it.alriro.utils.isValidPhone
import kotlinx.datetime.Clock

internal fun AuthViewModelImpl.handleValidationCodeResponse(
    response: RequestValidationCodeResponseDto,
    phoneNumberWithCountryCode: String,
    onSetupRequiresAnEmail: (String) -> Unit
) {
    when (response.otpType) {
        RequestValidationCodeResponseDto.OtpType.SMS -> {
            // For SMS the full entered number is stored both as the phone and as the redacted
            // value shown to the user.
            insertUserLoginState(
                userLoginState.value.copy(
                    timestamp = Clock.System.now().toEpochMilliseconds(),
                    step = LoginStepEnum.OtpForSmsLogin,
                    phone = phoneNumberWithCountryCode,
                    redactedValue = phoneNumberWithCountryCode
                )
            )
        }

        RequestValidationCodeResponseDto.OtpType.EMAIL -> {
            // A phone number was entered, but the code goes to the linked email
            if (phoneNumberWithCountryCode.isValidPhone()) {
                // Runs only when the input passes isValidPhone, and gives the caller the masked
                // address returned by the server.
                onSetupRequiresAnEmail(response.redactedValue)
            }
            // Stores the entered value in the email field even when it is a phone number, with the
            // masked address from the server as redactedValue.
            insertUserLoginState(
                userLoginState.value.copy(
                    timestamp = Clock.System.now().toEpochMilliseconds(),
                    step = LoginStepEnum.OtpForEmailLogin,
                    email = phoneNumberWithCountryCode,
                    redactedValue = response.redactedValue
                )
            )
        }
    }
}
