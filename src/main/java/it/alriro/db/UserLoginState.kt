package it.alriro.db

import app.cash.sqldelight.ColumnAdapter
import it.alriro.database.LoginStepEnum

/**
 * One row per recorded login step, keyed by Timestamp in epoch milliseconds.
 */
data class UserLoginState(
    val Timestamp: Long,
    val Step: LoginStepEnum,
    val Phone: String?,
    val Email: String?,
    val RedactedValue: String?,
    val HasSkippedEmailSetup: Boolean
) {
    /**
     * Converts Step between the enum and its stored text form.
     */
    class Adapter(val StepAdapter: ColumnAdapter<LoginStepEnum, String>)
}
