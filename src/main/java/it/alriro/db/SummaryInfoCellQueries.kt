/*
 * Writes SummaryInfoCell rows, skipping the write when the same id and JSON pair already exists.
 */
package it.alriro.db

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class SummaryInfoCellQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun insertIfDifferent(
    summaryInfoId: String,
    jsonContent: String,
  ) {
    // The id and JSON are bound twice, first as the inserted values and then for the NOT EXISTS
    // check. If an identical pair is present, the SELECT yields no row and nothing is written;
    // otherwise OR REPLACE overwrites any conflicting row. Listeners are notified either way.
    driver.execute(849554841, """
        |INSERT OR REPLACE INTO SummaryInfoCell (SummaryInfoId, JsonContent)
        |SELECT ?, ?
        |WHERE NOT EXISTS (SELECT SummaryInfoCell.SummaryInfoId, SummaryInfoCell.JsonContent FROM SummaryInfoCell WHERE SummaryInfoId = ? AND JsonContent = ?)
        """.trimMargin(), 4) {
          bindString(0, summaryInfoId)
          bindString(1, jsonContent)
          bindString(2, summaryInfoId)
          bindString(3, jsonContent)
        }
    notifyQueries(849554841) { emit ->
      emit("SummaryInfoCell")
    }
  }
}
