/*
 * Holds one user row, where every column except id is nullable, including the email-verified
 * timestamp.
 */
package it.alriro.db

data class User (
    val id: String,
    val name: String?,
    val surname: String?,
    val fiscalCode: String?,
    val phone: String?,
    val gender: String?,
    val practitionerId: String?,
    val attachedPatients: Boolean?,
    val privacyConsent: Boolean?,
    val unverifiedEmail: String?,
    val email: String?,
    val emailVerifiedAt: Long?
)
