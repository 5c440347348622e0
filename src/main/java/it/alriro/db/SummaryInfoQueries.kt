/*
 * Reads and writes SummaryInfo rows through a SqlDriver. summaryWithCells returns a live Query
 * that joins a patient's enabled SummaryInfo rows with their cells. The private
 * SummaryWithCellsQuery keeps the patient id, binds it on every execution and listens on both
 * joined tables. An insert here, or one from SummaryInfoCellQueries, notifies the matching table
 * name and so makes that query re-run.
 */
package it.alriro.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class SummaryInfoQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun summaryWithCells(PatientId: String): Query<SummaryWithCells> = summaryWithCells(PatientId) { Id, PatientId_, Category, Enabled, SummaryInfoId, JsonContent ->
    SummaryWithCells(
      Id,
      PatientId_,
      Category,
      Enabled,
      SummaryInfoId,
      JsonContent
    )
  }

  /**
   * Every column except Enabled is read with !!, so a null there throws. Enabled is nullable in
   * the mapper, although the Enabled = 1 filter never returns null rows.
   */
  public fun <T : Any> summaryWithCells(PatientId: String, mapper: (
    Id: String,
    PatientId: String,
    Category: String,
    Enabled: Boolean?,
    SummaryInfoId: String,
    JsonContent: String,
  ) -> T): Query<T> = SummaryWithCellsQuery(PatientId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBoolean(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!
    )
  }

  /**
   * Replaces any row with a conflicting key and notifies SummaryInfo listeners, summaryWithCells
   * queries among them.
   */
  public fun insert(SummaryInfo: SummaryInfo) {
    driver.execute(-714336255, """INSERT OR REPLACE INTO SummaryInfo (Id, PatientId, Category, Enabled) VALUES (?, ?, ?, ?)""", 4) {
          bindString(0, SummaryInfo.id)
          bindString(1, SummaryInfo.patientId)
          bindString(2, SummaryInfo.category)
          bindBoolean(3, SummaryInfo.enabled)
        }
    notifyQueries(-714336255) { emit ->
      emit("SummaryInfo")
    }
  }

  private inner class SummaryWithCellsQuery<out T : Any>(
    public val PatientId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SummaryInfo", "SummaryInfoCell", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SummaryInfo", "SummaryInfoCell", listener = listener)
    }

    /**
     * A summary with several qualifying cells gives one row per cell, and one with none gives no
     * row. Cells whose trimmed JSON has five or fewer characters are dropped; for example, "{ }"
     * trims to 3 characters and is skipped.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-401367955, """
    |SELECT SummaryInfo.Id, SummaryInfo.PatientId, SummaryInfo.Category, SummaryInfo.Enabled, SummaryInfoCell.SummaryInfoId, SummaryInfoCell.JsonContent FROM SummaryInfo
    |JOIN SummaryInfoCell
    |ON SummaryInfo.Id = SummaryInfoCell.SummaryInfoId
    |WHERE SummaryInfo.PatientId = ?
    |AND Enabled = 1
    |AND LENGTH(TRIM(JsonContent)) > 5
    """.trimMargin(), mapper, 1) {
      bindString(0, PatientId)
    }

    override fun toString(): String = "SummaryInfo.sq:summaryWithCells"
  }
}
