/*
 * Runs the SQL for the Attachment table through a SqlDriver: it reads all rows, rows by Id and
 * rows by ContentId, and it inserts or replaces a row. Each read comes in a form with a caller
 * mapper and a form that builds an Attachment. Columns are read by index in SELECT order.
 * RemoteRelativeUrl is left nullable, and the other three columns are forced non-null. Insert
 * notifies under the table name Attachment, which is the name every read listens on, so live
 * queries re-run after a write.
 */
package it.alriro.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class AttachmentQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * This read has no parameter, so it uses the Query factory that takes the list of table names
   * instead of a private query class. Index 3 is read without !!, so a NULL RemoteRelativeUrl
   * reaches the mapper as null, while a NULL in columns 0 to 2 throws.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    content_id: String,
    file_name: String,
    remote_relative_url: String?,
  ) -> T): Query<T> = Query(-720041222, arrayOf("Attachment"), driver, "Attachment.sq", "selectAll",
      """SELECT Attachment.Id, Attachment.ContentId, Attachment.FileName, Attachment.RemoteRelativeUrl FROM Attachment""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)
    )
  }

  public fun selectAll(): Query<Attachment> = selectAll { Id, ContentId, FileName, RemoteRelativeUrl ->
    Attachment(
      Id,
      ContentId,
      FileName,
      RemoteRelativeUrl
    )
  }

  public fun <T : Any> selectById(Id: String, mapper: (
    id: String,
    content_id: String,
    file_name: String,
    remote_relative_url: String?,
  ) -> T): Query<T> = SelectByIdQuery(Id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)
    )
  }

  /**
   * The lambda names its first value Id_ so that it does not shadow the Id parameter of this
   * function.
   */
  public fun selectById(Id: String): Query<Attachment> = selectById(Id) { Id_, ContentId, FileName, RemoteRelativeUrl ->
    Attachment(
      Id_,
      ContentId,
      FileName,
      RemoteRelativeUrl
    )
  }

  public fun <T : Any> selectByContentId(ContentId: String, mapper: (
    id: String,
    content_id: String,
    file_name: String,
    remote_relative_url: String?,
  ) -> T): Query<T> = SelectByContentIdQuery(ContentId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)
    )
  }

  public fun selectByContentId(ContentId: String): Query<Attachment> = selectByContentId(ContentId) {
      Id, ContentId_, FileName, RemoteRelativeUrl ->
    Attachment(
      Id,
      ContentId_,
      FileName,
      RemoteRelativeUrl
    )
  }

  /**
   * With INSERT OR REPLACE, a row that conflicts on a unique key is swapped for this one instead
   * of failing the statement. A null remoteRelativeUrl is bound as NULL.
   */
  public fun insert(Attachment: Attachment) {
    driver.execute(1730780900,
        """INSERT OR REPLACE INTO Attachment (Id, ContentId, FileName, RemoteRelativeUrl) VALUES (?, ?, ?, ?)""", 4) {
          bindString(0, Attachment.id)
          bindString(1, Attachment.contentId)
          bindString(2, Attachment.fileName)
          bindString(3, Attachment.remoteRelativeUrl)
        }
    notifyQueries(1730780900) { emit ->
      emit("Attachment")
    }
  }

  /**
   * Binds Id at index 0 on each execute, so a re-run triggered by notifyQueries looks up the same
   * Id.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val Id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Attachment", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Attachment", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-846400103,
        """SELECT Attachment.Id, Attachment.ContentId, Attachment.FileName, Attachment.RemoteRelativeUrl FROM Attachment WHERE Id = ?""",
        mapper, 1) {
      bindString(0, Id)
    }

    override fun toString(): String = "Attachment.sq:selectById"
  }

  /**
   * Filters on ContentId instead of Id. Otherwise it registers listeners and binds index 0 the
   * same way as SelectByIdQuery.
   */
  private inner class SelectByContentIdQuery<out T : Any>(
    public val ContentId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Attachment", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Attachment", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(908996918,
        """SELECT Attachment.Id, Attachment.ContentId, Attachment.FileName, Attachment.RemoteRelativeUrl FROM Attachment WHERE ContentId = ?""",
        mapper, 1) {
      bindString(0, ContentId)
    }

    override fun toString(): String = "Attachment.sq:selectByContentId"
  }
}
