/*
 * Reads and writes the Drug table through a SqlDriver. selectAll returns a Query for one patient's
 * rows, newest ApplicationDate first, and insert upserts a row. After the write, insert notifies
 * the "Drug" key, which SelectAllQuery uses to register its listeners, so watchers of that
 * patient's list are told the results changed.
 */
package it.alriro.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class DrugQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column 0 is read with !! because the mapper types PatientGuid as non-null; a NULL there would
   * throw. The other four columns pass through as nullable.
   */
  public fun <T : Any> selectAll(PatientGuid: String, mapper: (
    PatientGuid: String,
    PrescriptionCode: String?,
    ApplicationDate: Long?,
    Description: String?,
    PackagesNumber: Long?,
  ) -> T): Query<T> = SelectAllQuery(PatientGuid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getLong(4)
    )
  }

  /**
   * Maps each row straight into a Drug, keeping the SELECT column order.
   */
  public fun selectAll(PatientGuid: String): Query<Drug> = selectAll(PatientGuid) { PatientGuid_,
      PrescriptionCode, ApplicationDate, Description, PackagesNumber ->
    Drug(
      PatientGuid_,
      PrescriptionCode,
      ApplicationDate,
      Description,
      PackagesNumber
    )
  }

  /**
   * With INSERT OR REPLACE, a row that conflicts with an existing key replaces that row instead of
   * failing.
   */
  public fun insert(Drug: Drug) {
    driver.execute(
      identifier = 2104015009,
      sql = """
          |INSERT OR REPLACE INTO Drug (PatientGuid, PrescriptionCode, ApplicationDate, Description, PackagesNumber) VALUES (?, ?, ?, ?, ?)
          """.trimMargin(),
      parameters = 5
    ) {
      // Bind indices are zero-based and must match the column order in the VALUES list.
      bindString(0, Drug.patientGuid)
      bindString(1, Drug.prescriptionCode)
      bindLong(2, Drug.applicationDate)
      bindString(3, Drug.description)
      bindLong(4, Drug.packagesNumber)
    }
    // Reuses the execute identifier. Emitting "Drug" reaches listeners added through
    // SelectAllQuery.
    notifyQueries(2104015009) { emit ->
      emit("Drug")
    }
  }

  /**
   * Stores PatientGuid so that every execute binds it again. Listeners are keyed only by the table
   * name, so an insert for one patient also notifies queries for other patients.
   */
  private inner class SelectAllQuery<out T : Any>(
    public val PatientGuid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Drug", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Drug", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = -1373029347,
      sql =
          """
      |SELECT Drug.PatientGuid, Drug.PrescriptionCode, Drug.ApplicationDate, Drug.Description, Drug.PackagesNumber FROM Drug WHERE PatientGuid = ?
      |ORDER BY ApplicationDate DESC
      """.trimMargin(),
      mapper = mapper,
      parameters = 1
    ) {
      bindString(0, PatientGuid)
    }

    override fun toString(): String = "Drug.sq:selectAll"
  }
}
