/*
 * Runs the SQL for SpecialMessage rows through a SqlDriver. One query lists the logged-in user's
 * unread messages, newest first, and two statements write rows. Each write calls notifyQueries
 * with the SpecialMessage table name, so any live Query registered on that table is told to
 * re-run; the read registers on SpecialMessage, User and Token.
 */
package it.alriro.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class SpecialMessageQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Default mapper packs the nine columns, in SELECT order, into a SpecialMessage.
   */
  public fun selectUnreadSpecialMessages(): Query<SpecialMessage> = selectUnreadSpecialMessages { Id, Title, Description, PublishingDate, CreationDate, UpdateDate, Readed, UserId, LastUpdate ->
    SpecialMessage(
      Id,
      Title,
      Description,
      PublishingDate,
      CreationDate,
      UpdateDate,
      Readed,
      UserId,
      LastUpdate
    )
  }

  /**
   * Readed = 0 excludes rows whose Readed is NULL, since NULL = 0 is not true in SQL. The UserId
   * match uses the first LoggedUser row, so with no logged user the subquery is NULL and no rows
   * come back. Column 0 is read with !!, so a null Id throws.
   */
  public fun <T : Any> selectUnreadSpecialMessages(mapper: (
    Id: String,
    Title: String?,
    Description: String?,
    PublishingDate: Long?,
    CreationDate: Long?,
    UpdateDate: Long?,
    Readed: Long?,
    UserId: String?,
    LastUpdate: Long?,
  ) -> T): Query<T> = Query(1176129092, arrayOf("SpecialMessage", "User", "Token"), driver, "SpecialMessage.sq", "selectUnreadSpecialMessages", """
  |SELECT SpecialMessage.Id, SpecialMessage.Title, SpecialMessage.Description, SpecialMessage.PublishingDate, SpecialMessage.CreationDate, SpecialMessage.UpdateDate, SpecialMessage.Readed, SpecialMessage.UserId, SpecialMessage.LastUpdate FROM SpecialMessage
  |WHERE Readed = 0
  |AND UserId = (SELECT Id FROM LoggedUser LIMIT 1)
  |ORDER BY PublishingDate DESC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getLong(8)
    )
  }

  public fun insert(SpecialMessage: SpecialMessage) {
    // With OR REPLACE, a row that conflicts on a unique key is overwritten, so inserting the same
    // message twice updates it instead of failing.
    driver.execute(161186831, """INSERT OR REPLACE INTO SpecialMessage (Id, Title, Description, PublishingDate, CreationDate, UpdateDate, Readed, UserId, LastUpdate) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)""", 9) {
          bindString(0, SpecialMessage.id)
          bindString(1, SpecialMessage.title)
          bindString(2, SpecialMessage.description)
          bindLong(3, SpecialMessage.publishingDate)
          bindLong(4, SpecialMessage.creationDate)
          bindLong(5, SpecialMessage.updateDate)
          bindLong(6, SpecialMessage.readed)
          bindString(7, SpecialMessage.userId)
          bindLong(8, SpecialMessage.lastUpdate)
        }
    notifyQueries(161186831) { emit ->
      emit("SpecialMessage")
    }
  }

  /**
   * An unknown Id changes no row, but listeners are still notified, because notifyQueries runs
   * unconditionally.
   */
  public fun markAsRead(Id: String) {
    driver.execute(-726107029, """
        |UPDATE SpecialMessage
        |SET Readed = 1
        |WHERE Id = ?
        """.trimMargin(), 1) {
          bindString(0, Id)
        }
    notifyQueries(-726107029) { emit ->
      emit("SpecialMessage")
    }
  }
}
