/*
 * Holds one login-progress row and the column adapter that converts the step enum to and from
 * stored text.
 */
package it.alriro.db

import app.cash.sqldelight.ColumnAdapter
import it.alriro.database.LoginStepEnum

data class UserLoginState(
    val timestamp: Long,
    val step: LoginStepEnum,
    val phone: String?,
    val email: String?,
    val redactedValue: String?,
    val hasSkippedEmailSetup: Boolean
) {
    class Adapter(val stepAdapter: ColumnAdapter<LoginStepEnum, String>)
}
