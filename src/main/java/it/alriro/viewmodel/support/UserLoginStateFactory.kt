/*
 * Builds UserLoginState values stamped with the current epoch milliseconds and a login step. Each
 * copies the phone, email, redacted value and email-skip flag from a previous state; a null
 * previous state, as in getIdle, gives nulls and false.
 */
package it.alriro.viewmodel.support

import it.alriro.database.LoginStepEnum
import it.alriro.db.UserLoginState
import kotlinx.datetime.Clock

object UserLoginStateFactory {

    fun getIdle() = createState(LoginStepEnum.Idle, null)

    fun forLogin(userLoginState: UserLoginState?) = createState(LoginStepEnum.Login, userLoginState)

    fun forHome(userLoginState: UserLoginState?) = createState(LoginStepEnum.Home, userLoginState)

    private fun createState(
        loginStepEnum: LoginStepEnum,
        userLoginState: UserLoginState?
    ) = UserLoginState(
        Clock.System.now().toEpochMilliseconds(),
        loginStepEnum,
        userLoginState?.phone,
        userLoginState?.email,
        userLoginState?.redactedValue,
        userLoginState?.hasSkippedEmailSetup ?: false
    )

}
