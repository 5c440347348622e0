/*
 * Holds a row with a required patientGuid and three nullable fields.
 */
package it.alriro.db

public data class LatestVisit(
  public val patientGuid: String,
  public val prescriptionCode: String?,
  public val applicationDate: Long?,
  public val description: String?,
)
