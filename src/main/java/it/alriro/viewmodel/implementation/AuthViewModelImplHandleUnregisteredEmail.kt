/*
 * Reacts to an unregistered email by handing the email to the caller; only when the caller invokes
 * the callback is the email stored for registration and the login switched to phone-only.
 */
package it.alriro.viewmodel.implementation

import it.alriro.database.LoginStepEnum
import kotlinx.datetime.Clock

internal fun AuthViewModelImpl.handleUnregisteredEmail(
    onEmailNotRegistered: (String, onResult: () -> Unit) -> Unit,
    ex: UnregisteredUserEmailException
) {
    onEmailNotRegistered(ex.email) {
        appSettings.emailToRegister = ex.email

        insertUserLoginState(
            userLoginState.value.copy(
                timestamp = Clock.System.now().toEpochMilliseconds(),
                step = LoginStepEnum.LoginPhoneOnly,
                email = ex.email
            )
        )
    }
}
