/*
 * Reads and writes PrescriptionRequest rows through a SqlDelight driver, mapping each column by
 * position and converting the three enum columns with the adapters held in
 * PrescriptionRequest.Adapter. selectById builds a lazy query object whose SQL runs only when the
 * caller executes it, and each cursor row is then handed to a mapper lambda. insert writes a whole
 * row with INSERT OR REPLACE and then notifies listeners on the PrescriptionRequest table, so a
 * live selectById query registered through addListener is told to re-run. The column order in the
 * SELECT, the cursor indices and the bind indices must all agree.
 */
package it.alriro.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import it.alriro.database.PrescriptionReasonEnum
import it.alriro.database.PrescriptionTypeEnum
import it.alriro.database.RequestedPrescriptionStatusEnum

class PrescriptionRequestQueries(
  driver: SqlDriver,
  private val PrescriptionRequestAdapter: PrescriptionRequest.Adapter
) : TransacterImpl(driver) {
  /**
   * Cursor indices 0 to 17 follow the SELECT list in SelectByIdQuery, so changing either side
   * alone shifts every later field. The nullable getters yield null for SQL NULL, while the Id
   * column is forced non-null with !!, so a row with a NULL Id throws.
   */
  fun <T : Any> selectById(Id: kotlin.String, mapper: (
    Id: kotlin.String,
    UserId: kotlin.String?,
    PatientGuid: kotlin.String?,
    MessageDate: kotlin.Long?,
    UpdatedAt: kotlin.Long?,
    PatientId: kotlin.String?,
    PractitionerId: kotlin.String?,
    Description: kotlin.String?,
    Note: kotlin.String?,
    Detail: kotlin.String?,
    PackagesNumber: kotlin.Long?,
    Status: RequestedPrescriptionStatusEnum?,
    CertificateType: kotlin.String?,
    PrescriptionCode: kotlin.String?,
    Reason: PrescriptionReasonEnum?,
    FormResponseBlobbed: kotlin.String?,
    PrescriptionType: PrescriptionTypeEnum?,
    Archived: kotlin.Boolean?,
  ) -> T): Query<T> = SelectByIdQuery(Id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getString(11)?.let { PrescriptionRequestAdapter.statusAdapter.decode(it) },
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14)?.let { PrescriptionRequestAdapter.reasonAdapter.decode(it) },
      cursor.getString(15),
      cursor.getString(16)?.let { PrescriptionRequestAdapter.prescriptionTypeAdapter.decode(it) },
      cursor.getBoolean(17)
    )
  }

  /**
   * Uses the generic overload with the data class constructor as the mapper, so fields arrive in
   * the same positional order as they are declared in PrescriptionRequest.
   */
  fun selectById(Id: kotlin.String): Query<PrescriptionRequest> = selectById(Id) { Id_,
      UserId, PatientGuid, MessageDate, UpdatedAt, PatientId, PractitionerId, Description, Note,
      Detail, PackagesNumber, Status, CertificateType, PrescriptionCode, Reason, FormResponseBlobbed,
      PrescriptionType, Archived ->
    PrescriptionRequest(
      Id_,
      UserId,
      PatientGuid,
      MessageDate,
      UpdatedAt,
      PatientId,
      PractitionerId,
      Description,
      Note,
      Detail,
      PackagesNumber,
      Status,
      CertificateType,
      PrescriptionCode,
      Reason,
      FormResponseBlobbed,
      PrescriptionType,
      Archived
    )
  }

  fun insert(request: PrescriptionRequest) {
    // Eighteen parameters are bound below, at indices 0 to 17 matching the column list. With OR
    // REPLACE, a row that clashes on a unique constraint is deleted and replaced rather than
    // making the insert fail.
    driver.execute(-5213086, """
        |INSERT OR REPLACE INTO PrescriptionRequest (Id, UserId, PatientGuid, MessageDate, UpdatedAt, PatientId, PractitionerId, Description, Note, Detail, PackagesNumber, Status, CertificateType, PrescriptionCode, Reason, FormResponseBlobbed, PrescriptionType, Archived) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 18) {
          bindString(0, request.id)
          bindString(1, request.userId)
          bindString(2, request.patientGuid)
          bindLong(3, request.messageDate)
          bindLong(4, request.updatedAt)
          bindString(5, request.patientId)
          bindString(6, request.practitionerId)
          bindString(7, request.description)
          bindString(8, request.note)
          bindString(9, request.detail)
          bindLong(10, request.packagesNumber)
          // Enum fields are encoded only when non-null, so a null status binds SQL NULL without
          // touching the adapter.
          bindString(11, request.status?.let { PrescriptionRequestAdapter.statusAdapter.encode(it) })
          bindString(12, request.certificateType)
          bindString(13, request.prescriptionCode)
          bindString(14, request.reason?.let { PrescriptionRequestAdapter.reasonAdapter.encode(it) })
          bindString(15, request.formResponseBlobbed)
          bindString(16,
              request.prescriptionType?.let { PrescriptionRequestAdapter.prescriptionTypeAdapter.encode(it) })
          bindBoolean(17, request.archived)
        }
    // Runs after the write so that listeners observing this table, such as those added by
    // SelectByIdQuery, re-query and see the new row.
    notifyQueries(-5213086) { emit -> emit("PrescriptionRequest") }
  }

  /**
   * Keeps the Id and defers execution until asked. Listeners are keyed by table name, so any write
   * notified for PrescriptionRequest reaches them, not only writes to this Id.
   */
  private inner class SelectByIdQuery<out T : Any>(
    val Id: kotlin.String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PrescriptionRequest", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PrescriptionRequest", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1938873367, """
    |SELECT PrescriptionRequest.Id, PrescriptionRequest.UserId, PrescriptionRequest.PatientGuid, PrescriptionRequest.MessageDate, PrescriptionRequest.UpdatedAt, PrescriptionRequest.PatientId, PrescriptionRequest.PractitionerId, PrescriptionRequest.Description, PrescriptionRequest.Note, PrescriptionRequest.Detail, PrescriptionRequest.PackagesNumber, PrescriptionRequest.Status, PrescriptionRequest.CertificateType, PrescriptionRequest.PrescriptionCode, PrescriptionRequest.Reason, PrescriptionRequest.FormResponseBlobbed, PrescriptionRequest.PrescriptionType, PrescriptionRequest.Archived FROM PrescriptionRequest
    |WHERE Id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, Id)
    }

    /**
     * Gives a label naming the query and its source, which shows up when the query object is
     * logged or printed.
     */
    override fun toString(): kotlin.String = "PrescriptionRequest.sq:selectById"
  }
}
