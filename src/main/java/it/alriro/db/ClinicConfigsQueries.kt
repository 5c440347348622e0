/*
 * Reads and writes clinic settings rows for whichever user the LoggedUser table currently holds.
 * Both select variants build a SQLDelight Query with the same column list and subquery filter;
 * selectFirst adds LIMIT 1. The no-argument overloads map results to ClinicConfigs. insert writes
 * a row and notifies only the ClinicConfigs table, which the selects listen on alongside User and
 * Token.
 */
package it.alriro.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class ClinicConfigsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The subquery takes one UserId from LoggedUser. If LoggedUser is empty it yields NULL, and
   * UserId = NULL matches nothing, so the result is empty. The !! on column 0 throws if a matching
   * row has a null Id.
   */
  public fun <T : Any> selectAll(mapper: (
    Id: String,
    ClinicAddress: String?,
    ClinicTown: String?,
    ClinicProvince: String?,
    ClinicPhone: String?,
    ClinicEmail: String?,
    ClinicTimeTablesBlobbed: String?,
    UserId: String?,
  ) -> T): Query<T> = Query(384_950_888, arrayOf("ClinicConfigs", "User", "Token"), driver,
      "ClinicConfigs.sq", "selectAll",
      """
  |SELECT ClinicConfigs.Id, ClinicConfigs.ClinicAddress, ClinicConfigs.ClinicTown, ClinicConfigs.ClinicProvince, ClinicConfigs.ClinicPhone, ClinicConfigs.ClinicEmail, ClinicConfigs.ClinicTimeTablesBlobbed, ClinicConfigs.UserId FROM ClinicConfigs
  |WHERE UserId = (SELECT UserId FROM LoggedUser LIMIT 1)
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7)
    )
  }

  /**
   * Maps each row into a ClinicConfigs in column order.
   */
  public fun selectAll(): Query<ClinicConfigs> = selectAll { Id, ClinicAddress, ClinicTown, ClinicProvince, ClinicPhone, ClinicEmail, ClinicTimeTablesBlobbed, UserId ->
    ClinicConfigs(
      Id,
      ClinicAddress,
      ClinicTown,
      ClinicProvince,
      ClinicPhone,
      ClinicEmail,
      ClinicTimeTablesBlobbed,
      UserId
    )
  }

  /**
   * Same filter as selectAll plus LIMIT 1. With no ORDER BY, the query does not fix which matching
   * row comes back.
   */
  public fun <T : Any> selectFirst(mapper: (
    Id: String,
    ClinicAddress: String?,
    ClinicTown: String?,
    ClinicProvince: String?,
    ClinicPhone: String?,
    ClinicEmail: String?,
    ClinicTimeTablesBlobbed: String?,
    UserId: String?,
  ) -> T): Query<T> = Query(575_153_591, arrayOf("ClinicConfigs", "User", "Token"), driver,
      "ClinicConfigs.sq", "selectFirst",
      """
  |SELECT ClinicConfigs.Id, ClinicConfigs.ClinicAddress, ClinicConfigs.ClinicTown, ClinicConfigs.ClinicProvince, ClinicConfigs.ClinicPhone, ClinicConfigs.ClinicEmail, ClinicConfigs.ClinicTimeTablesBlobbed, ClinicConfigs.UserId FROM ClinicConfigs
  |WHERE UserId = (SELECT UserId FROM LoggedUser LIMIT 1)
  |LIMIT 1
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7)
    )
  }

  public fun selectFirst(): Query<ClinicConfigs> = selectFirst { Id, ClinicAddress, ClinicTown, ClinicProvince, ClinicPhone, ClinicEmail, ClinicTimeTablesBlobbed, UserId ->
    ClinicConfigs(
      Id,
      ClinicAddress,
      ClinicTown,
      ClinicProvince,
      ClinicPhone,
      ClinicEmail,
      ClinicTimeTablesBlobbed,
      UserId
    )
  }

  /**
   * INSERT OR REPLACE overwrites a row colliding on a unique key; bind indexes 0 to 7 follow the
   * column list.
   */
  public fun insert(ClinicConfigs: ClinicConfigs) {
    driver.execute(-2_046_579_146, """
        |INSERT OR REPLACE INTO ClinicConfigs (Id, ClinicAddress, ClinicTown, ClinicProvince, ClinicPhone, ClinicEmail, ClinicTimeTablesBlobbed, UserId) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, ClinicConfigs.id)
          bindString(1, ClinicConfigs.clinicAddress)
          bindString(2, ClinicConfigs.clinicTown)
          bindString(3, ClinicConfigs.clinicProvince)
          bindString(4, ClinicConfigs.clinicPhone)
          bindString(5, ClinicConfigs.clinicEmail)
          bindString(6, ClinicConfigs.clinicTimeTablesBlobbed)
          bindString(7, ClinicConfigs.userId)
        }
    // Only ClinicConfigs is emitted, so the selects re-run here; changes to User or Token need
    // their own notifications.
    notifyQueries(-2_046_579_146) { emit ->
      emit("ClinicConfigs")
    }
  }
}
