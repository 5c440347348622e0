/*
 * Reads and writes message content rows through a SQLDelight driver, and returns typed queries
 * that callers can observe. Every read selects from LoggedUserContent. Most returned queries
 * register listeners on Content, ContentTypology, User and Token; countUnreadNotifications names
 * Content, PatientGlance and SpecialMessage instead. Every write changes the Content table and
 * then notifies "Content", so any query listening on that table re-runs. Select methods come in
 * pairs: a generic one takes a mapper over the 26 columns, and a convenience one builds
 * LoggedUserContent. Queries whose SQL text depends on nullable arguments or collection sizes are
 * built at run time by private inner Query classes.
 */
package it.alriro.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl so insertOrUpdate can wrap its two statements in transaction and every
 * write can call notifyQueries. The one driver is shared by all methods and inner query classes.
 */
public class ContentQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads the row of LoggedUserContent whose Id equals id and hands its 26 columns to mapper in
   * SELECT order. Columns 0 (Id) and 25 (TypologyCategory) are unwrapped with !!, so a row with
   * NULL in either throws instead of reaching mapper. The cursor indexes must stay aligned with
   * the column list in SelectByIdQuery.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    userId: String?,
    patientGuid: String?,
    messageDate: Long?,
    updatedAt: Long?,
    title: String?,
    message: String?,
    encodedMessage: String?,
    isHtml: Boolean?,
    htmlContent: String?,
    date: Long?,
    read: Boolean?,
    globalMessageId: String?,
    linkToPrescription: String?,
    contentSummary: String?,
    archived: Boolean?,
    durationString: String?,
    eventGuid: String?,
    typology: String?,
    subTypology: String?,
    appointmentRequestId: String?,
    eventFromContentId: String?,
    practitionerId: String?,
    attachmentsCount: Long?,
    extraInfo: String?,
    typologyCategory: String
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getBoolean(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getBoolean(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getBoolean(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getLong(23),
      cursor.getString(24),
      cursor.getString(25)!!
    )
  }

  /**
   * Passes each column straight into LoggedUserContent in the same order. The lambda names its
   * first parameter id_ so it does not shadow the id argument.
   */
  public fun selectById(id: String): Query<LoggedUserContent> = selectById(id) { id_, userId,
      patientGuid, messageDate, updatedAt, title, message, encodedMessage, isHtml, htmlContent,
      date, read, globalMessageId, linkToPrescription, contentSummary, archived, durationString,
      eventGuid, typology, subTypology, appointmentRequestId, eventFromContentId, practitionerId,
      attachmentsCount, extraInfo, typologyCategory ->
    LoggedUserContent(
      id_,
      userId,
      patientGuid,
      messageDate,
      updatedAt,
      title,
      message,
      encodedMessage,
      isHtml,
      htmlContent,
      date,
      read,
      globalMessageId,
      linkToPrescription,
      contentSummary,
      archived,
      durationString,
      eventGuid,
      typology,
      subTypology,
      appointmentRequestId,
      eventFromContentId,
      practitionerId,
      attachmentsCount,
      extraInfo,
      typologyCategory
    )
  }

  /**
   * Lists content that has no PatientGuid and whose TypologyCategory is neither PRESCRIPTION nor
   * APPOINTMENT, filtered by archived and by membership in read. SelectAllContentsQuery turns a
   * null archived and the read collection into SQL. Mapping follows selectById: Id and
   * TypologyCategory must be non-null.
   */
  public fun <T : Any> selectAllContents(
    archived: Boolean?,
    read: Collection<Boolean?>,
    mapper: (
      id: String,
      userId: String?,
      patientGuid: String?,
      messageDate: Long?,
      updatedAt: Long?,
      title: String?,
      message: String?,
      encodedMessage: String?,
      isHtml: Boolean?,
      htmlContent: String?,
      date: Long?,
      read: Boolean?,
      globalMessageId: String?,
      linkToPrescription: String?,
      contentSummary: String?,
      archived: Boolean?,
      durationString: String?,
      eventGuid: String?,
      typology: String?,
      subTypology: String?,
      appointmentRequestId: String?,
      eventFromContentId: String?,
      practitionerId: String?,
      attachmentsCount: Long?,
      extraInfo: String?,
      typologyCategory: String
    ) -> T,
  ): Query<T> = SelectAllContentsQuery(archived, read) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getBoolean(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getBoolean(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getBoolean(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getLong(23),
      cursor.getString(24),
      cursor.getString(25)!!
    )
  }

  /**
   * read_ and archived_ rename the lambda parameters so they do not shadow this method's own read
   * and archived filter arguments.
   */
  public fun selectAllContents(archived: Boolean?, read: Collection<Boolean?>): Query<LoggedUserContent>
      = selectAllContents(archived, read) { id, userId, patientGuid, messageDate, updatedAt, title,
      message, encodedMessage, isHtml, htmlContent, date, read_, globalMessageId,
      linkToPrescription, contentSummary, archived_, durationString, eventGuid, typology,
      subTypology, appointmentRequestId, eventFromContentId, practitionerId, attachmentsCount,
      extraInfo, typologyCategory ->
    LoggedUserContent(
      id,
      userId,
      patientGuid,
      messageDate,
      updatedAt,
      title,
      message,
      encodedMessage,
      isHtml,
      htmlContent,
      date,
      read_,
      globalMessageId,
      linkToPrescription,
      contentSummary,
      archived_,
      durationString,
      eventGuid,
      typology,
      subTypology,
      appointmentRequestId,
      eventFromContentId,
      practitionerId,
      attachmentsCount,
      extraInfo,
      typologyCategory
    )
  }

  /**
   * Same filter as selectAllContents plus a PractitionerId match. The practitioner is bound first,
   * then archived, then the read values.
   */
  public fun <T : Any> selectAllContentsForPractitioner(
    currentPractitionerId: String?,
    archived: Boolean?,
    read: Collection<Boolean?>,
    mapper: (
      id: String,
      userId: String?,
      patientGuid: String?,
      messageDate: Long?,
      updatedAt: Long?,
      title: String?,
      message: String?,
      encodedMessage: String?,
      isHtml: Boolean?,
      htmlContent: String?,
      date: Long?,
      read: Boolean?,
      globalMessageId: String?,
      linkToPrescription: String?,
      contentSummary: String?,
      archived: Boolean?,
      durationString: String?,
      eventGuid: String?,
      typology: String?,
      subTypology: String?,
      appointmentRequestId: String?,
      eventFromContentId: String?,
      practitionerId: String?,
      attachmentsCount: Long?,
      extraInfo: String?,
      typologyCategory: String
    ) -> T,
  ): Query<T> = SelectAllContentsForPractitionerQuery(currentPractitionerId, archived, read) {
      // Cursor indexes 0 to 25 follow the SELECT list in SelectAllContentsForPractitionerQuery;
      // reordering either side shifts every column handed to mapper.
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getBoolean(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getBoolean(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getBoolean(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getLong(23),
      cursor.getString(24),
      cursor.getString(25)!!
    )
  }

  /**
   * Builds LoggedUserContent from the practitioner-filtered rows, using the same column order as
   * the other overloads.
   */
  public fun selectAllContentsForPractitioner(
    currentPractitionerId: String?,
    archived: Boolean?,
    read: Collection<Boolean?>,
  ): Query<LoggedUserContent> = selectAllContentsForPractitioner(currentPractitionerId, archived,
      read) { id, userId, patientGuid, messageDate, updatedAt, title, message, encodedMessage,
      isHtml, htmlContent, date, read_, globalMessageId, linkToPrescription, contentSummary,
      archived_, durationString, eventGuid, typology, subTypology, appointmentRequestId,
      eventFromContentId, practitionerId, attachmentsCount, extraInfo, typologyCategory ->
    LoggedUserContent(
      id,
      userId,
      patientGuid,
      messageDate,
      updatedAt,
      title,
      message,
      encodedMessage,
      isHtml,
      htmlContent,
      date,
      read_,
      globalMessageId,
      linkToPrescription,
      contentSummary,
      archived_,
      durationString,
      eventGuid,
      typology,
      subTypology,
      appointmentRequestId,
      eventFromContentId,
      practitionerId,
      attachmentsCount,
      extraInfo,
      typologyCategory
    )
  }

  /**
   * Answers whether any archived, patient-less content outside the PRESCRIPTION and APPOINTMENT
   * categories exists. EXISTS always yields exactly one row holding 0 or 1, so getBoolean(0)!!
   * never meets a null. LIMIT 1 stops the inner scan at the first match. The SQL text is fixed, so
   * a constant identifier is used.
   */
  public fun hasArchivedContents(): Query<Boolean> = Query(-26384407, arrayOf("Content",
      "ContentTypology", "User", "Token"), driver, "Content.sq", "hasArchivedContents", """
  |SELECT EXISTS (
  |    SELECT 1 FROM LoggedUserContent
  |    WHERE TypologyCategory NOT IN ('PRESCRIPTION', 'APPOINTMENT')
  |    AND PatientGuid IS NULL
  |    AND Archived = 1
  |    LIMIT 1
  |)
  """.trimMargin()) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * The practitioner variant. A null practitionerId turns the filter into PractitionerId IS NULL,
   * which matches rows without a practitioner, whereas = NULL would match nothing.
   */
  public fun hasArchivedContentsForPractitioner(practitionerId: String?): Query<Boolean> = HasArchivedContentsForPractitionerQuery(practitionerId)
      { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * COUNT(1) returns one row even when nothing matches, so the !! meets 0 rather than null. Rows
   * whose Read is NULL are not counted, since only Read = 0 matches.
   */
  public fun countUnreadContents(): Query<Long> = Query(-2086880533, arrayOf("Content",
      "ContentTypology", "User", "Token"), driver, "Content.sq", "countUnreadContents", """
  |SELECT COUNT(1) FROM LoggedUserContent
  |WHERE TypologyCategory NOT IN ('PRESCRIPTION', 'APPOINTMENT')
  |AND PatientGuid IS NULL
  |AND Read = 0
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Same count restricted to one practitioner; CountUnreadContentsForPractitionerQuery chooses
   * between IS and = for the practitioner filter.
   */
  public fun countUnreadContentsForPractitioner(practitionerId: String?): Query<Long> = CountUnreadContentsForPractitionerQuery(practitionerId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Adds three counts. The first is unread Content rows whose MessageDate equals the latest
   * MessageDate of some patient-less thread, where rows are grouped by EventFromContentId or, when
   * that is null, by their own Id. Example: row a (no EventFromContentId, date 100) and row b
   * (EventFromContentId a, date 200) form group a with latest date 200, so a is not counted even
   * when unread. The second is the summed PatientGlance.Notifications, and the third is unread
   * SpecialMessage rows. SUM over an empty PatientGlance is NULL, and NULL plus any number is
   * NULL, so the total is read as Long? without !!.
   */
  public fun <T : Any> countUnreadNotifications(mapper: (Long?) -> T): Query<T> = Query(-2087620681,
      arrayOf("Content", "PatientGlance", "SpecialMessage"), driver, "Content.sq",
      "countUnreadNotifications", """
  |SELECT (
  |    -- count pediatrician and app unread messages
  |    (SELECT COUNT(1) FROM Content WHERE Read = 0 AND MessageDate IN (SELECT MAX(MessageDate) FROM Content WHERE PatientGuid IS NULL GROUP BY COALESCE(EventFromContentId, Id))) +
  |    -- count patients unread messages
  |    CAST((SELECT SUM(Notifications) FROM PatientGlance) AS INTEGER) +
  |    -- count unread special messages
  |    (SELECT COUNT(1) FROM SpecialMessage WHERE Readed = 0)
  |) AS NotificationsCount
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Wraps the possibly null total in CountUnreadNotifications.
   */
  public fun countUnreadNotifications(): Query<CountUnreadNotifications> = countUnreadNotifications { notificationscount ->
    CountUnreadNotifications(
      notificationscount
    )
  }

  /**
   * Sets Archived on the row with the given Id and stamps UpdatedAt. An unknown id changes no row
   * but still notifies listeners. A null archived stores NULL, which hasArchivedContents (Archived
   * = 1) does not count and the list queries match only when called with archived null.
   */
  public fun markAsArchived(archived: Boolean?, id: String) {
    // STRFTIME('%s') is the current Unix time in whole seconds; multiplying by 1000 gives
    // milliseconds at second precision, e.g. 12 becomes 12000. This stamp feeds the UpdatedAt < ?
    // guard in insertOrUpdate, so a later upsert carrying an older updatedAt will not overwrite
    // this change.
    driver.execute(975228142, """
        |UPDATE Content SET
        |Archived = ?,
        |UpdatedAt = (STRFTIME('%s') * 1000)
        |WHERE Id = ?
        """.trimMargin(), 2) {
          // Parameter indexes are zero-based and follow the order of the ? marks: archived first,
          // then the Id.
          bindBoolean(0, archived)
          bindString(1, id)
        }
    // Notifying "Content" re-runs every query that registered a listener on that table, and all
    // the LoggedUserContent queries here register it.
    notifyQueries(975228142) { emit ->
      emit("Content")
    }
  }

  /**
   * Same pattern as markAsArchived, applied to the Read flag. A null read stores NULL, which the
   * Read = 0 counters skip.
   */
  public fun markAsRead(read: Boolean?, id: String) {
    driver.execute(326063266, """
        |UPDATE Content SET
        |Read = ?,
        |UpdatedAt = (STRFTIME('%s') * 1000)
        |WHERE Id = ?
        """.trimMargin(), 2) {
          bindBoolean(0, read)
          bindString(1, id)
        }
    notifyQueries(326063266) { emit ->
      emit("Content")
    }
  }

  /**
   * Writes Read and Archived in one statement, so both change under a single UpdatedAt stamp and
   * observers are notified once rather than twice.
   */
  public fun patchState(
    read: Boolean?,
    archived: Boolean?,
    id: String,
  ) {
    driver.execute(1505075126, """
        |UPDATE Content SET
        |Read = ?,
        |Archived = ?,
        |UpdatedAt = (STRFTIME('%s') * 1000)
        |WHERE Id = ?
        """.trimMargin(), 3) {
          // Bindings must follow the SQL order Read, Archived, Id: read at 0, archived at 1, id at
          // 2.
          bindBoolean(0, read)
          bindBoolean(1, archived)
          bindString(2, id)
        }
    notifyQueries(1505075126) { emit ->
      emit("Content")
    }
  }

  /**
   * Upserts a Content row and keeps the newest version. A new Id is inserted; an existing one is
   * overwritten only when the incoming updatedAt is greater than the stored UpdatedAt.
   * TypologyCategory is not a parameter; it is only read back through LoggedUserContent.
   */
  public fun insertOrUpdate(
    id: String,
    userId: String?,
    patientGuid: String?,
    messageDate: Long?,
    updatedAt: Long?,
    title: String?,
    message: String?,
    encodedMessage: String?,
    isHtml: Boolean?,
    htmlContent: String?,
    date: Long?,
    read: Boolean?,
    globalMessageId: String?,
    linkToPrescription: String?,
    contentSummary: String?,
    archived: Boolean?,
    durationString: String?,
    eventGuid: String?,
    typology: String?,
    subTypology: String?,
    appointmentRequestId: String?,
    eventFromContentId: String?,
    practitionerId: String?,
    attachmentsCount: Long?,
    extraInfo: String?,
  ) {
    // Both statements run in one transaction, so the changes() check in the UPDATE sees the result
    // of the INSERT just before it on the same connection, and the pair commits or rolls back
    // together.
    transaction {
      // INSERT OR IGNORE has no column list, so the 25 values bind by position and must match the
      // Content table's column order. If the insert hits a constraint conflict, such as an
      // existing row, it is skipped without error and changes() reports 0.
      driver.execute(-487882333, """
          |INSERT OR IGNORE INTO Content VALUES (
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?
          |)
          """.trimMargin(), 25) {
            // Index 0 is the Id; indexes 1 to 24 follow the remaining Content columns in table
            // order.
            bindString(0, id)
            bindString(1, userId)
            bindString(2, patientGuid)
            bindLong(3, messageDate)
            bindLong(4, updatedAt)
            bindString(5, title)
            bindString(6, message)
            bindString(7, encodedMessage)
            bindBoolean(8, isHtml)
            bindString(9, htmlContent)
            bindLong(10, date)
            bindBoolean(11, read)
            bindString(12, globalMessageId)
            bindString(13, linkToPrescription)
            bindString(14, contentSummary)
            bindBoolean(15, archived)
            bindString(16, durationString)
            bindString(17, eventGuid)
            bindString(18, typology)
            bindString(19, subTypology)
            bindString(20, appointmentRequestId)
            bindString(21, eventFromContentId)
            bindString(22, practitionerId)
            bindLong(23, attachmentsCount)
            bindString(24, extraInfo)
          }
      // Runs only when the INSERT added nothing (changes() = 0) and the stored UpdatedAt is older.
      // Example: with a stored value of 500, an incoming 600 updates the row, while 400 or 500
      // leaves it. If either side is NULL, the comparison is NULL and the row stays unchanged.
      driver.execute(-487882332, """
          |UPDATE Content SET
          |    UserId = ?,
          |    PatientGuid = ?,
          |    MessageDate = ?,
          |    UpdatedAt = ?,
          |    Title = ?,
          |    Message = ?,
          |    EncodedMessage = ?,
          |    IsHtml = ?,
          |    HtmlContent = ?,
          |    Date = ?,
          |    Read = ?,
          |    GlobalMessageId = ?,
          |    LinkToPrescription = ?,
          |    ContentSummary = ?,
          |    Archived = ?,
          |    DurationString = ?,
          |    EventGuid = ?,
          |    Typology = ?,
          |    SubTypology = ?,
          |    AppointmentRequestId = ?,
          |    EventFromContentId = ?,
          |    PractitionerId = ?,
          |    AttachmentsCount = ?,
          |    ExtraInfo = ?
          |WHERE Id = ?
          |AND changes() = 0
          |AND UpdatedAt < ?
          """.trimMargin(), 26) {
            // The SET list starts at UserId, so every field sits one index lower here than in the
            // INSERT bindings above.
            bindString(0, userId)
            bindString(1, patientGuid)
            bindLong(2, messageDate)
            bindLong(3, updatedAt)
            bindString(4, title)
            bindString(5, message)
            bindString(6, encodedMessage)
            bindBoolean(7, isHtml)
            bindString(8, htmlContent)
            bindLong(9, date)
            bindBoolean(10, read)
            bindString(11, globalMessageId)
            bindString(12, linkToPrescription)
            bindString(13, contentSummary)
            bindBoolean(14, archived)
            bindString(15, durationString)
            bindString(16, eventGuid)
            bindString(17, typology)
            bindString(18, subTypology)
            bindString(19, appointmentRequestId)
            bindString(20, eventFromContentId)
            bindString(21, practitionerId)
            bindLong(22, attachmentsCount)
            bindString(23, extraInfo)
            // id binds at 24 for WHERE Id, and updatedAt binds again at 25 for the freshness
            // guard. updatedAt therefore appears twice: as the new value at index 3 and in the
            // comparison.
            bindString(24, id)
            bindLong(25, updatedAt)
          }
    }
    // Fires once after the transaction block, so observers of Content refresh whether the row was
    // inserted, updated or left alone.
    notifyQueries(1188317810) { emit ->
      emit("Content")
    }
  }

  /**
   * Holds id so execute can bind it on every run. It listens on the same four tables as the
   * factory-built queries.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Content", "ContentTypology", "User", "Token", listener = listener)
    }

    /**
     * Must name exactly the tables used in addListener, so a listener added there is fully
     * detached.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("Content", "ContentTypology", "User", "Token", listener = listener)
    }

    /**
     * The SQL text never changes, so a fixed identifier is passed; the single ? is the id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1416026757, """
    |SELECT LoggedUserContent.Id, LoggedUserContent.UserId, LoggedUserContent.PatientGuid, LoggedUserContent.MessageDate, LoggedUserContent.UpdatedAt, LoggedUserContent.Title, LoggedUserContent.Message, LoggedUserContent.EncodedMessage, LoggedUserContent.IsHtml, LoggedUserContent.HtmlContent, LoggedUserContent.Date, LoggedUserContent.Read, LoggedUserContent.GlobalMessageId, LoggedUserContent.LinkToPrescription, LoggedUserContent.ContentSummary, LoggedUserContent.Archived, LoggedUserContent.DurationString, LoggedUserContent.EventGuid, LoggedUserContent.Typology, LoggedUserContent.SubTypology, LoggedUserContent.AppointmentRequestId, LoggedUserContent.EventFromContentId, LoggedUserContent.PractitionerId, LoggedUserContent.AttachmentsCount, LoggedUserContent.ExtraInfo, LoggedUserContent.TypologyCategory FROM LoggedUserContent
    |WHERE Id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * Label shown when the query is printed: the .sq file and the query name.
     */
    override fun toString(): String = "Content.sq:selectById"
  }

  /**
   * Keeps archived and read because the statement's shape depends on both and is rebuilt on each
   * execution.
   */
  private inner class SelectAllContentsQuery<out T : Any>(
    public val archived: Boolean?,
    public val read: Collection<Boolean?>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Content", "ContentTypology", "User", "Token", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Content", "ContentTypology", "User", "Token", listener = listener)
    }

    /**
     * Builds the filter at run time. A null archived yields Archived IS ?, which matches NULL
     * rows, since Archived = NULL matches nothing; otherwise it yields Archived = ?. Read IN gets
     * one placeholder per element of read.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments returns a parenthesised placeholder list sized to read; e.g. read of size
      // 2 gives two ?, for 3 parameters in total with archived.
      val readIndexes = createArguments(count = read.size)
      // The identifier is null because the text varies with archived and read.size, so no single
      // fixed statement fits every call.
      return driver.executeQuery(null, """
      |SELECT LoggedUserContent.Id, LoggedUserContent.UserId, LoggedUserContent.PatientGuid, LoggedUserContent.MessageDate, LoggedUserContent.UpdatedAt, LoggedUserContent.Title, LoggedUserContent.Message, LoggedUserContent.EncodedMessage, LoggedUserContent.IsHtml, LoggedUserContent.HtmlContent, LoggedUserContent.Date, LoggedUserContent.Read, LoggedUserContent.GlobalMessageId, LoggedUserContent.LinkToPrescription, LoggedUserContent.ContentSummary, LoggedUserContent.Archived, LoggedUserContent.DurationString, LoggedUserContent.EventGuid, LoggedUserContent.Typology, LoggedUserContent.SubTypology, LoggedUserContent.AppointmentRequestId, LoggedUserContent.EventFromContentId, LoggedUserContent.PractitionerId, LoggedUserContent.AttachmentsCount, LoggedUserContent.ExtraInfo, LoggedUserContent.TypologyCategory FROM LoggedUserContent
      |WHERE TypologyCategory NOT IN ('PRESCRIPTION', 'APPOINTMENT')
      |AND PatientGuid IS NULL
      |AND Archived ${ if (archived == null) "IS" else "=" } ?
      |AND Read IN $readIndexes
      """.trimMargin(), mapper, 1 + read.size) {
        // archived takes index 0, so the read values start at 1. A null element binds NULL, which
        // IN never matches because IN compares by equality.
        bindBoolean(0, archived)
        read.forEachIndexed { index, boolean ->
          bindBoolean(1 + index, boolean)
        }
      }
    }

    override fun toString(): String = "Content.sq:selectAllContents"
  }

  /**
   * Keeps practitionerId, archived and read; each of the two nullable filters switches between IS
   * and = on its own.
   */
  private inner class SelectAllContentsForPractitionerQuery<out T : Any>(
    public val practitionerId: String?,
    public val archived: Boolean?,
    public val read: Collection<Boolean?>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Content", "ContentTypology", "User", "Token", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Content", "ContentTypology", "User", "Token", listener = listener)
    }

    /**
     * Binds practitionerId at 0 and archived at 1, so the read values start at 2. Example:
     * practitionerId null, archived false and read [false] give PractitionerId IS ?, Archived = ?,
     * Read IN (?) with 3 parameters.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val readIndexes = createArguments(count = read.size)
      return driver.executeQuery(null, """
      |SELECT LoggedUserContent.Id, LoggedUserContent.UserId, LoggedUserContent.PatientGuid, LoggedUserContent.MessageDate, LoggedUserContent.UpdatedAt, LoggedUserContent.Title, LoggedUserContent.Message, LoggedUserContent.EncodedMessage, LoggedUserContent.IsHtml, LoggedUserContent.HtmlContent, LoggedUserContent.Date, LoggedUserContent.Read, LoggedUserContent.GlobalMessageId, LoggedUserContent.LinkToPrescription, LoggedUserContent.ContentSummary, LoggedUserContent.Archived, LoggedUserContent.DurationString, LoggedUserContent.EventGuid, LoggedUserContent.Typology, LoggedUserContent.SubTypology, LoggedUserContent.AppointmentRequestId, LoggedUserContent.EventFromContentId, LoggedUserContent.PractitionerId, LoggedUserContent.AttachmentsCount, LoggedUserContent.ExtraInfo, LoggedUserContent.TypologyCategory FROM LoggedUserContent
      |WHERE TypologyCategory NOT IN ('PRESCRIPTION', 'APPOINTMENT')
      |AND PatientGuid IS NULL
      |AND PractitionerId ${ if (practitionerId == null) "IS" else "=" } ?
      |AND Archived ${ if (archived == null) "IS" else "=" } ?
      |AND Read IN $readIndexes
      """.trimMargin(), mapper, 2 + read.size) {
        bindString(0, practitionerId)
        bindBoolean(1, archived)
        read.forEachIndexed { index, boolean ->
          bindBoolean(2 + index, boolean)
        }
      }
    }

    override fun toString(): String = "Content.sq:selectAllContentsForPractitioner"
  }

  /**
   * Only practitionerId varies; Archived = 1 and the category and patient filters are fixed in the
   * text.
   */
  private inner class HasArchivedContentsForPractitionerQuery<out T : Any>(
    public val practitionerId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Content", "ContentTypology", "User", "Token", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Content", "ContentTypology", "User", "Token", listener = listener)
    }

    /**
     * The identifier is null because the IS or = choice for practitionerId changes the SQL text.
     * EXISTS still yields one row, so the caller's !! holds.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT EXISTS (
    |    SELECT 1 FROM LoggedUserContent
    |    WHERE TypologyCategory NOT IN ('PRESCRIPTION', 'APPOINTMENT')
    |    AND PatientGuid IS NULL
    |    AND PractitionerId ${ if (practitionerId == null) "IS" else "=" } ?
    |    AND Archived = 1
    |    LIMIT 1
    |)
    """.trimMargin(), mapper, 1) {
      bindString(0, practitionerId)
    }

    override fun toString(): String = "Content.sq:hasArchivedContentsForPractitioner"
  }

  /**
   * Holds practitionerId for the unread count; as in the other inner classes, the listener tables
   * mirror the factory queries.
   */
  private inner class CountUnreadContentsForPractitionerQuery<out T : Any>(
    public val practitionerId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Content", "ContentTypology", "User", "Token", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Content", "ContentTypology", "User", "Token", listener = listener)
    }

    /**
     * A null practitionerId produces PractitionerId IS ?, so content without a practitioner is
     * counted; Read = 0 excludes rows whose Read is NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT COUNT(1) FROM LoggedUserContent
    |WHERE TypologyCategory NOT IN ('PRESCRIPTION', 'APPOINTMENT')
    |AND PatientGuid IS NULL
    |AND PractitionerId ${ if (practitionerId == null) "IS" else "=" } ?
    |AND Read = 0
    """.trimMargin(), mapper, 1) {
      bindString(0, practitionerId)
    }

    /**
     * Label shown when the query is printed.
     */
    override fun toString(): String = "Content.sq:countUnreadContentsForPractitioner"
  }
}
