package it.alriro.db

/**
 * One Visit row; PatientGuid is the only required field.
 */
data class Visit(
  val PatientGuid: String,
  val PrescriptionCode: String?,
  val ApplicationDate: Long?,
  val Description: String?,
)
