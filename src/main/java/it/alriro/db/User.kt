package it.alriro.db

/**
 * Every field except Id is nullable.
 */
data class User (
    val Id: String,
    val Name: String?,
    val Surname: String?,
    val FiscalCode: String?,
    val Phone: String?,
    val Gender: String?,
    val PractitionerId: String?,
    val AttachedPatients: Boolean?,
    val PrivacyConsent: Boolean?,
    val UnverifiedEmail: String?,
    val Email: String?,
    val EmailVerifiedAt: Long?
)
