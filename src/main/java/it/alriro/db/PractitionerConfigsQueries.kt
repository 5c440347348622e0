/*
 * Reads the logged-in practitioner's settings row and writes rows into PractitionerConfigs, either
 * as a full record or as a name-only placeholder. Both writes call notifyQueries with the
 * PractitionerConfigs table, so live queries watching that table re-run. The query class's own
 * Query objects hold the SQL; nothing is cached here.
 */
package it.alriro.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class PractitionerConfigsQueries(
    driver: SqlDriver
) : TransacterImpl(driver) {
    /**
     * The column order in the SELECT must match the cursor indices 0–11 below. LIMIT 1 means at
     * most one row reaches the mapper. The mapper sees column 0 as non-null, enforced with !!.
     */
    public fun <T : Any> selectFirst(mapper: (
        PractitionerId: String,
        PractitionerLabel: String?,
        PractitionerTitle: String?,
        PractitionerName: String?,
        PractitionerSurname: String?,
        Retiring: Boolean?,
        AvatarUrl: String?,
        IsSummaryEnabled: Boolean?,
        IsPrescriptionsEnabled: Boolean?,
        IsDocumentsEnabled: Boolean?,
        IsAppointmentsEnabled: Boolean?,
        IsChatEnabled: Boolean?,
    ) -> T): Query<T> = Query(205942505, arrayOf("PractitionerConfigs", "User", "Token"),
            driver, "PractitionerConfigs.sq", "selectFirst", """
    |SELECT PractitionerConfigs.PractitionerId, PractitionerConfigs.PractitionerLabel, PractitionerConfigs.PractitionerTitle, PractitionerConfigs.PractitionerName, PractitionerConfigs.PractitionerSurname, PractitionerConfigs.Retiring, PractitionerConfigs.AvatarUrl, PractitionerConfigs.IsSummaryEnabled, PractitionerConfigs.IsPrescriptionsEnabled, PractitionerConfigs.IsDocumentsEnabled, PractitionerConfigs.IsAppointmentsEnabled, PractitionerConfigs.IsChatEnabled FROM PractitionerConfigs
    |WHERE PractitionerId = (SELECT PractitionerId FROM LoggedUser)
    |LIMIT 1
    """.trimMargin()) { cursor ->
      mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getBoolean(5),
      cursor.getString(6),
      cursor.getBoolean(7),
      cursor.getBoolean(8),
      cursor.getBoolean(9),
      cursor.getBoolean(10),
      cursor.getBoolean(11)
    )
  }

  /**
   * Builds a PractitionerConfigs data object from the twelve columns, in the same order as the
   * constructor parameters.
   */
  public fun selectFirst(): Query<PractitionerConfigs> = selectFirst { PractitionerId, PractitionerLabel, PractitionerTitle, PractitionerName, PractitionerSurname, Retiring, AvatarUrl, IsSummaryEnabled, IsPrescriptionsEnabled, IsDocumentsEnabled, IsAppointmentsEnabled, IsChatEnabled ->
    PractitionerConfigs(
      PractitionerId,
      PractitionerLabel,
      PractitionerTitle,
      PractitionerName,
      PractitionerSurname,
      Retiring,
      AvatarUrl,
      IsSummaryEnabled,
      IsPrescriptionsEnabled,
      IsDocumentsEnabled,
      IsAppointmentsEnabled,
      IsChatEnabled
    )
  }

  /**
   * OR REPLACE overwrites any row that conflicts on a unique constraint, so calling this again for
   * the same record updates it.
   */
  public fun insert(configs: PractitionerConfigs) {
    driver.execute( 1346694596, """INSERT OR REPLACE INTO PractitionerConfigs (PractitionerId, PractitionerLabel, PractitionerTitle, PractitionerName, PractitionerSurname, Retiring, AvatarUrl, IsSummaryEnabled, IsPrescriptionsEnabled, IsDocumentsEnabled, IsAppointmentsEnabled, IsChatEnabled) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
        12) {
          // Bind indices are zero-based and follow the column list of the statement, one
          // placeholder each.
          bindString(0, configs.practitionerId)
          bindString(1, configs.practitionerLabel)
          bindString(2, configs.practitionerTitle)
          bindString(3, configs.practitionerName)
          bindString(4, configs.practitionerSurname)
          // Nullable Booleans are passed straight through, so a null flag is stored as NULL rather
          // than false.
          bindBoolean(5, configs.retiring)
          bindString(6, configs.avatarUrl)
          bindBoolean(7, configs.isSummaryEnabled)
          bindBoolean(8, configs.isPrescriptionsEnabled)
          bindBoolean(9, configs.isDocumentsEnabled)
          bindBoolean(10, configs.isAppointmentsEnabled)
          bindBoolean(11, configs.isChatEnabled)
        }
    // Wakes listeners of selectFirst, whose table list includes PractitionerConfigs.
    notifyQueries(1346694596) { emit ->
      emit("PractitionerConfigs")
    }
  }

  /**
   * Adds a placeholder practitioner without overwriting an existing one. Columns not listed are
   * left to their schema defaults.
   */
  public fun insertTemporaryPractitioner(
    id: String,
    surname: String,
    name: String,
    title: String?,
  ) {
    transaction {
      // OR IGNORE skips the insert when a row already conflicts, so a full record stored by insert
      // is kept.
      driver.execute( -1436086632, """INSERT OR IGNORE INTO PractitionerConfigs(
        PractitionerId,
        PractitionerLabel,
        PractitionerTitle,
        PractitionerName,
        PractitionerSurname
    ) VALUES (
        ?,
        ? || ' ' || ?,
        ?,
        ?,
        ?
    )""",
          6) {
            // Six parameters fill five columns because the label takes two of them. For example,
            // surname "Ade" and name "Bo" give the label "Ade Bo".
            bindString(0, id)
            bindString(1, surname)
            bindString(2, name)
            bindString(3, title)
            // Name and surname are bound a second time here for their own columns.
            bindString(4, name)
            bindString(5, surname)
          }
    }
    // Runs after the transaction block ends and notifies listeners even when the insert was
    // ignored.
    notifyQueries(440963239) { emit ->
      emit("PractitionerConfigs")
    }
  }
}
