/*
 * Lists the steps of the login flow. Each step is stored as a text code through its SQLDelight
 * adapter and carries a stateToDelete number.
 */
package it.alriro.database

import app.cash.sqldelight.ColumnAdapter

@Suppress("unused")
enum class LoginStepEnum(private val code: String, val stateToDelete: Long) {
    Idle("idle", 0),
    Login("login", 0),
    OtpForSmsLogin("otp_for_sms_login", 1),
    OtpForEmailVerification("otp_for_email_verification", 1),
    OtpForEmailLogin("otp_for_email_login", 1),
    EmailLinking("email_linking", 0),
    LoginPhoneOnly("login_phone_only", 1),
    ResetEmailStartWorkflow("reset_email_start_workflow", 1),
    ResetEmailValidateSmsOtp("reset_email_validate_sms_otp", 1),
    ResetEmailValidateEmailOtp("reset_email_validate_email_otp", 2),
    Home("home", 0);

    object Adapter : ColumnAdapter<LoginStepEnum, String> {
        override fun encode(value: LoginStepEnum): String = value.code
        override fun decode(databaseValue: String): LoginStepEnum {
            return fromCode(databaseValue)
        }
    }

    companion object {
        /**
         * An unrecognised or empty code decodes to Login, not to Idle, the first entry.
         */
        fun fromCode(code: String) = entries.find { it.code == code } ?: Login
    }
}
