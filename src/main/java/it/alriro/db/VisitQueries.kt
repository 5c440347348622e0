/*
 * Stores Visit rows and reads, for one patient, the latest visit for each prescription code.
 * insert replaces conflicting rows and then notifies Visit. LatestVisitQuery listens on Visit, so
 * a notification re-runs any active latestVisit query.
 */
package it.alriro.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class VisitQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper reads by index: PatientGuid at 0 is asserted non-null, and index 2 holds the
   * MAX(ApplicationDate) aggregate.
   */
  public fun <T : Any> latestVisit(PatientGuid: String, mapper: (
    PatientGuid: String,
    PrescriptionCode: String?,
    ApplicationDate: Long?,
    Description: String?,
  ) -> T): Query<T> = LatestVisitQuery(PatientGuid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)
    )
  }

  /**
   * The lambda parameter is named PatientGuid_ so that it does not shadow the function parameter
   * PatientGuid.
   */
  public fun latestVisit(PatientGuid: String): Query<LatestVisit> = latestVisit(PatientGuid) {
      PatientGuid_, PrescriptionCode, ApplicationDate, Description ->
    LatestVisit(
      PatientGuid_,
      PrescriptionCode,
      ApplicationDate,
      Description
    )
  }

  public fun insert(visit: Visit) {
    driver.execute(1548123032, """
        |INSERT OR REPLACE INTO Visit (PatientGuid, PrescriptionCode, ApplicationDate, Description) VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, visit.patientGuid)
          bindString(1, visit.prescriptionCode)
          bindLong(2, visit.applicationDate)
          bindString(3, visit.description)
        }
    notifyQueries(1548123032) { emit ->
      emit("Visit")
    }
  }

  private inner class LatestVisitQuery<out T : Any>(
    public val PatientGuid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Visit", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Visit", listener = listener)
    }

    /**
     * The query returns one row per PrescriptionCode, and all null codes form one group. With a
     * single MAX, SQLite takes the bare Description from the row that holds the maximum. For
     * visits (A,5,"x"), (A,9,"y") and (B,3,"z"), it returns (A,9,"y") and (B,3,"z").
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1811571845, """
    |SELECT
    | PatientGuid,
    | PrescriptionCode,
    | MAX(ApplicationDate) AS ApplicationDate,
    | Description
    |FROM Visit WHERE PatientGuid = ?
    |GROUP BY PrescriptionCode
    """.trimMargin(), mapper, 1) {
      bindString(0, PatientGuid)
    }

    override fun toString(): String = "Visit.sq:latestVisit"
  }
}
