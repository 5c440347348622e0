package it.alriro.db

/**
 * One row of the Attachment table; RemoteRelativeUrl may be null.
 */
public data class Attachment(
  public val Id: String,
  public val ContentId: String,
  public val FileName: String,
  public val RemoteRelativeUrl: String?,
)
