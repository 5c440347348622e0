/*
 * Starts an email reset: the phone number gets its prefix, and the server checks whether that
 * phone and the email are already associated. Only when they are not does it request an SMS
 * validation code. If that request succeeds, the login state is saved with the step moved to SMS
 * OTP validation, along with the prefixed phone, the email and the current time. Server rejections
 * become UI errors, and other failures go to networkErrorFlow.
 */
package it.alriro.viewmodel.implementation

import io.ktor.http.HttpStatusCode

import it.alriro.database.LoginStepEnum
import it.alriro.db.UserLoginState
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.CheckPhoneEmailAssociationRequestDto
import it.alriro.networking.dto.CheckPhoneEmailAssociationResponseDto
import it.alriro.networking.dto.RequestValidationCodeRequestDto
import it.alriro.ui.UiGenericError
import it.alriro.utils.phoneClearPrefix
import it.alriro.utils.phoneWithPrefix

import kotlinx.datetime.Clock

internal suspend fun AuthViewModelImpl.runResetEmailWorkflow(
  phoneNumber: String,
  email: String,
) {
  // If the number cannot be prefixed, the let block is skipped and the function returns without
  // emitting any error.
  phoneWithPrefix(phoneNumber)
    ?.let { phoneNumberWithPrefix ->
      val resetEmailPhoneAndEmailRequestDto =
        CheckPhoneEmailAssociationRequestDto(
          phone = phoneNumberWithPrefix,
          email = email,
        )
      authHttpService.checkPhoneEmailAssociation(resetEmailPhoneAndEmailRequestDto, getUniqueInstallationId()).let {
        when (it) {
          is HttpResult.Success -> {
            val responseData: CheckPhoneEmailAssociationResponseDto = it.data
            // If the pair already matches there is nothing to reset, so a warning is shown and no
            // code is requested.
            if (responseData.emailAndPhoneAlreadyMatching) {
              log.e { "Email and phone already matching" }
              genericErrorFlow.tryEmit(
                UiGenericError(
                  title = Strings.generic_warning_title,
                  message = Strings.email_phone_already_matching,
                ),
              )
              return
            }

            // Request an SMS validation code for the phone number without its prefix
            RequestValidationCodeRequestDto.Phone(
              phone = phoneNumberWithPrefix.phoneClearPrefix(),
            ).let { phoneCheckRequest ->
              authHttpService.requestValidationCodeV1(phoneCheckRequest)
                .getOrFlowError(networkErrorFlow)
                ?.let {
                  // Runs only when getOrFlowError yields a non-null value; the stored state keeps
                  // the prefixed phone, while the SMS request used the cleared one.
                  insertUserLoginState(
                    userLoginState.value.copy(
                      timestamp = Clock.System.now().toEpochMilliseconds(),
                      step = LoginStepEnum.ResetEmailValidateSmsOtp,
                      phone = phoneNumberWithPrefix,
                      email = email,
                    ),
                  )
                }
            }

          }
          // Notify the user about the error condition
          // but in this case we don't generate an OTP so the
          // workflow is over
          is HttpResult.Error.ClientError -> {
            log.i { "Received response with status code ${it.statusCode} - message: ${it.errorMessage}" }
            // A 400 means the phone is unknown and a 409 means the email belongs to another user;
            // any other client status is forwarded as a network error.
            when (it.statusCode) {
              HttpStatusCode.BadRequest.value -> {
                genericErrorFlow.tryEmit(
                  UiGenericError(message = Strings.non_existent_phone_number),
                )
              }
              HttpStatusCode.Conflict.value -> {
                genericErrorFlow.tryEmit(
                  UiGenericError(message = Strings.email_already_linked_on_another_user),
                )
              }
              else -> networkErrorFlow.tryEmit(it)
            }
          }
          is HttpResult.Error -> networkErrorFlow.tryEmit(it)
        }
      }
    }
}
