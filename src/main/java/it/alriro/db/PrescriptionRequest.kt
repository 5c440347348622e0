package it.alriro.db

import it.alriro.database.PrescriptionReasonEnum
import it.alriro.database.PrescriptionTypeEnum
import it.alriro.database.RequestedPrescriptionStatusEnum

/**
 * One row of the PrescriptionRequest table. Only Id is non-null; every other column may be absent
 * and stays null rather than taking a default.
 */
data class PrescriptionRequest (
  val Id: kotlin.String,
  val UserId: kotlin.String?,
  val PatientGuid: kotlin.String?,
  val MessageDate: kotlin.Long?,
  val UpdatedAt: kotlin.Long?,
  val PatientId: kotlin.String?,
  val PractitionerId: kotlin.String?,
  val Description: kotlin.String?,
  val Note: kotlin.String?,
  val Detail: kotlin.String?,
  val PackagesNumber: kotlin.Long?,
  val Status: RequestedPrescriptionStatusEnum?,
  val CertificateType: kotlin.String?,
  val PrescriptionCode: kotlin.String?,
  val Reason: PrescriptionReasonEnum?,
  val FormResponseBlobbed: kotlin.String?,
  val PrescriptionType: PrescriptionTypeEnum?,
  val Archived: kotlin.Boolean?
) {
  /**
   * Converts the three enum columns to and from their stored text. The same adapter instance must
   * be used for reading and writing, or stored values will not decode.
   */
  class Adapter(
    val StatusAdapter: app.cash.sqldelight.ColumnAdapter<RequestedPrescriptionStatusEnum, kotlin.String>,
    val ReasonAdapter: app.cash.sqldelight.ColumnAdapter<PrescriptionReasonEnum, kotlin.String>,
    val PrescriptionTypeAdapter: app.cash.sqldelight.ColumnAdapter<PrescriptionTypeEnum, kotlin.String>
  )
}
