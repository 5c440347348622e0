/*
 * Holds one prescription request row as an immutable value, with every column except id nullable.
 * It also carries the column adapters that turn its three enum fields into stored strings and
 * back.
 */
package it.alriro.db

import it.alriro.database.PrescriptionReasonEnum
import it.alriro.database.PrescriptionTypeEnum
import it.alriro.database.RequestedPrescriptionStatusEnum

data class PrescriptionRequest (
  val id: kotlin.String,
  val userId: kotlin.String?,
  val patientGuid: kotlin.String?,
  val messageDate: kotlin.Long?,
  val updatedAt: kotlin.Long?,
  val patientId: kotlin.String?,
  val practitionerId: kotlin.String?,
  val description: kotlin.String?,
  val note: kotlin.String?,
  val detail: kotlin.String?,
  val packagesNumber: kotlin.Long?,
  val status: RequestedPrescriptionStatusEnum?,
  val certificateType: kotlin.String?,
  val prescriptionCode: kotlin.String?,
  val reason: PrescriptionReasonEnum?,
  val formResponseBlobbed: kotlin.String?,
  val prescriptionType: PrescriptionTypeEnum?,
  val archived: kotlin.Boolean?
) {
  /**
   * PrescriptionRequestQueries calls encode on insert and decode on read. Adapters are applied
   * only to non-null values, so a null enum stays null in both directions.
   */
  class Adapter(
    val statusAdapter: app.cash.sqldelight.ColumnAdapter<RequestedPrescriptionStatusEnum, kotlin.String>,
    val reasonAdapter: app.cash.sqldelight.ColumnAdapter<PrescriptionReasonEnum, kotlin.String>,
    val prescriptionTypeAdapter: app.cash.sqldelight.ColumnAdapter<PrescriptionTypeEnum, kotlin.String>
  )
}
