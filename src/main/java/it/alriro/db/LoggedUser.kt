package it.alriro.db

/**
 * Only Id is required. Every other field, Token included, may be null, for example before the
 * profile is filled in.
 */
public data class LoggedUser(
  public val Id: String,
  public val Name: String?,
  public val Surname: String?,
  public val FiscalCode: String?,
  public val Phone: String?,
  public val Gender: String?,
  public val PractitionerId: String?,
  public val AttachedPatients: Boolean?,
  public val PrivacyConsent: Boolean?,
  public val UnverifiedEmail: String?,
  public val Email: String?,
  public val EmailVerifiedAt: Long?,
  public val Token: String?,
)
