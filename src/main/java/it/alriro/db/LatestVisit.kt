package it.alriro.db

/**
 * Only PatientGuid is guaranteed; every other field may be null.
 */
public data class LatestVisit(
  public val PatientGuid: String,
  public val PrescriptionCode: String?,
  public val ApplicationDate: Long?,
  public val Description: String?,
)
