/*
 * Holds a user's profile fields as an immutable data class. Only id is non-null, so any other
 * field may be absent.
 */
package it.alriro.db

public data class LoggedUser(
  public val id: String,
  public val name: String?,
  public val surname: String?,
  public val fiscalCode: String?,
  public val phone: String?,
  public val gender: String?,
  public val practitionerId: String?,
  public val attachedPatients: Boolean?,
  public val privacyConsent: Boolean?,
  public val unverifiedEmail: String?,
  public val email: String?,
  public val emailVerifiedAt: Long?,
  public val token: String?,
)
