/*
 * Holds one attachment row; remoteRelativeUrl may be null.
 */
package it.alriro.db

public data class Attachment(
  public val id: String,
  public val contentId: String,
  public val fileName: String,
  public val remoteRelativeUrl: String?,
)
