/*
 * Holds one Visit row, and VisitQueries.insert binds its four fields in order.
 */
package it.alriro.db

data class Visit(
  val patientGuid: String,
  val prescriptionCode: String?,
  val applicationDate: Long?,
  val description: String?,
)
