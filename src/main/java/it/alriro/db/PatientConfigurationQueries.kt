/*
 * Reads and writes per-patient feature flags in the PatientConfiguration table through a
 * SqlDriver. selectById returns an observable Query that maps each cursor row by column position.
 * insert upserts a whole row and then notifies listeners registered under the table name, which
 * tells every observing SelectByIdQuery to re-run.
 */
package it.alriro.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class PatientConfigurationQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Mapper indexes follow the SELECT column order: index 0 is the id, forced non-null with !!, and
   * indexes 1 to 5 are nullable booleans passed through unchanged.
   */
  public fun <T : Any> selectById(PatientGlanceId: String, mapper: (
    patientGlanceId: String,
    isSummaryEnabled: Boolean?,
    isPrescriptionsEnabled: Boolean?,
    isDocumentsEnabled: Boolean?,
    isAppointmentsEnabled: Boolean?,
    isChatEnabled: Boolean?,
  ) -> T): Query<T> = SelectByIdQuery(PatientGlanceId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBoolean(1),
      cursor.getBoolean(2),
      cursor.getBoolean(3),
      cursor.getBoolean(4),
      cursor.getBoolean(5)
    )
  }

  public fun selectById(PatientGlanceId: String): Query<PatientConfiguration> = selectById(PatientGlanceId) { patientGlanceId_, isSummaryEnabled, isPrescriptionsEnabled, isDocumentsEnabled, isAppointmentsEnabled, isChatEnabled ->
    PatientConfiguration(
      patientGlanceId_,
      isSummaryEnabled,
      isPrescriptionsEnabled,
      isDocumentsEnabled,
      isAppointmentsEnabled,
      isChatEnabled
    )
  }

  /**
   * Binding indexes 0 to 5 match the six placeholders in column order, so adding a column means
   * shifting both the SQL and the binds.
   */
  public fun insert(PatientConfiguration: PatientConfiguration) {
    // With OR REPLACE, a uniqueness conflict replaces the existing row instead of failing the
    // insert.
    driver.execute(812887474, """INSERT OR REPLACE INTO PatientConfiguration (PatientGlanceId, IsSummaryEnabled, IsPrescriptionsEnabled, IsDocumentsEnabled, IsAppointmentsEnabled, IsChatEnabled) VALUES (?, ?, ?, ?, ?, ?)""", 6) {
          bindString(0, PatientConfiguration.patientGlanceId)
          bindBoolean(1, PatientConfiguration.isSummaryEnabled)
          bindBoolean(2, PatientConfiguration.isPrescriptionsEnabled)
          bindBoolean(3, PatientConfiguration.isDocumentsEnabled)
          bindBoolean(4, PatientConfiguration.isAppointmentsEnabled)
          bindBoolean(5, PatientConfiguration.isChatEnabled)
        }
    // The notification runs only after the write, so observers re-query data that already includes
    // the change.
    notifyQueries(812887474) { emit ->
      emit("PatientConfiguration")
    }
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val patientGlanceId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed by table name, so any write that emits "PatientConfiguration" reaches
     * every query registered here, whatever id it filters on.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PatientConfiguration", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PatientConfiguration", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1300828825, """SELECT PatientConfiguration.PatientGlanceId, PatientConfiguration.IsSummaryEnabled, PatientConfiguration.IsPrescriptionsEnabled, PatientConfiguration.IsDocumentsEnabled, PatientConfiguration.IsAppointmentsEnabled, PatientConfiguration.IsChatEnabled FROM PatientConfiguration WHERE PatientGlanceId = ?""", mapper, 1) {
      bindString(0, patientGlanceId)
    }

    override fun toString(): String = "PatientConfiguration.sq:selectById"
  }
}
