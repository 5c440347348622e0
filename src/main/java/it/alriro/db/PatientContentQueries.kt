package it.alriro.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class PatientContentQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns every PatientContent row for one patient, filtered by an archived state and a set of
   * read values. For an item with an appointment, AppointmentArchived takes the place of Archived
   * when it is non-null, while either Read or AppointmentRead can satisfy the read filter. Column
   * order in the mapper must match the SELECT list by index.
   */
  public fun <T : Any> selectAllPatientContents(
    patientGuid: String,
    archived: Boolean?,
    read: Collection<Boolean>,
    mapper: (
      Id: String,
      UserId: String?,
      PatientGuid: String?,
      MessageDate: Long?,
      UpdatedAt: Long?,
      Title: String?,
      Message: String?,
      EncodedMessage: String?,
      IsHtml: Boolean?,
      HtmlContent: String?,
      Date: Long?,
      Read: Boolean?,
      GlobalMessageId: String?,
      LinkToPrescription: String?,
      ContentSummary: String?,
      Archived: Boolean?,
      DurationString: String?,
      EventGuid: String?,
      Typology: String?,
      SubTypology: String?,
      AppointmentRequestId: String?,
      EventFromContentId: String?,
      PractitionerId: String?,
      AttachmentsCount: Long?,
      ExtraInfo: String?,
      TypologyCategory: String,
      AppointmentId: String?,
      AppointmentCreationDate: Long?,
      AppointmentDate: Long?,
      AppointmentTitle: String?,
      AppointmentMessage: String?,
      AppointmentSummary: String?,
      AppointmentRead: Boolean?,
      AppointmentArchived: Boolean?,
      AppointmentTypology: String?,
      AppointmentSubTypology: String?,
      AppointmentDuration: String?,
    ) -> T,
  ): Query<T> = SelectAllPatientContentsQuery(patientGuid, archived, read) { cursor ->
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
      cursor.getString(25)!!,
      cursor.getString(26),
      cursor.getLong(27),
      cursor.getLong(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getBoolean(32),
      cursor.getBoolean(33),
      cursor.getString(34),
      cursor.getString(35),
      cursor.getString(36)
    )
  }

  /**
   * Convenience overload that builds PatientContent rows directly; arguments are positional, so
   * their order must match the constructor.
   */
  public fun selectAllPatientContents(
    patientGuid: String,
    archived: Boolean?,
    read: Collection<Boolean>,
  ): Query<PatientContent> = selectAllPatientContents(patientGuid, archived, read) { id, userId,
      patientGuid_, messageDate, updatedAt, title, message, encodedMessage, isHtml, htmlContent,
      date, read_, globalMessageId, linkToPrescription, contentSummary, archived_, durationString,
      eventGuid, typology, subTypology, appointmentRequestId, eventFromContentId, practitionerId,
      attachmentsCount, extraInfo, typologyCategory, appointmentId, appointmentCreationDate,
      appointmentDate, appointmentTitle, appointmentMessage, appointmentSummary, appointmentRead,
      appointmentArchived, appointmentTypology, appointmentSubTypology, appointmentDuration ->
    PatientContent(
      id,
      userId,
      patientGuid_,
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
      typologyCategory,
      appointmentId,
      appointmentCreationDate,
      appointmentDate,
      appointmentTitle,
      appointmentMessage,
      appointmentSummary,
      appointmentRead,
      appointmentArchived,
      appointmentTypology,
      appointmentSubTypology,
      appointmentDuration
    )
  }

  /**
   * Looks up a single row by Id; the query yields no row when the Id is not present. Index mapping
   * is the same as in selectAllPatientContents.
   */
  public fun <T : Any> selectById(
    Id: String,
    mapper: (
      Id_: String,
      UserId: String?,
      PatientGuid: String?,
      MessageDate: Long?,
      UpdatedAt: Long?,
      Title: String?,
      Message: String?,
      EncodedMessage: String?,
      IsHtml: Boolean?,
      HtmlContent: String?,
      Date: Long?,
      Read: Boolean?,
      GlobalMessageId: String?,
      LinkToPrescription: String?,
      ContentSummary: String?,
      Archived: Boolean?,
      DurationString: String?,
      EventGuid: String?,
      Typology: String?,
      SubTypology: String?,
      AppointmentRequestId: String?,
      EventFromContentId: String?,
      PractitionerId: String?,
      AttachmentsCount: Long?,
      ExtraInfo: String?,
      TypologyCategory: String,
      AppointmentId: String?,
      AppointmentCreationDate: Long?,
      AppointmentDate: Long?,
      AppointmentTitle: String?,
      AppointmentMessage: String?,
      AppointmentSummary: String?,
      AppointmentRead: Boolean?,
      AppointmentArchived: Boolean?,
      AppointmentTypology: String?,
      AppointmentSubTypology: String?,
      AppointmentDuration: String?,
    ) -> T,
  ): Query<T> = SelectByIdQuery(Id) {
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
      cursor.getString(25)!!,
      cursor.getString(26),
      cursor.getLong(27),
      cursor.getLong(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getBoolean(32),
      cursor.getBoolean(33),
      cursor.getString(34),
      cursor.getString(35),
      cursor.getString(36)
    )
  }

  public fun selectById(Id: String): Query<PatientContent> = selectById(Id) { id, userId,
      patientGuid, messageDate, updatedAt, title, message, encodedMessage, isHtml, htmlContent, date,
      read, globalMessageId, linkToPrescription, contentSummary, archived, durationString, eventGuid,
      typology, subTypology, appointmentRequestId, eventFromContentId, practitionerId,
      attachmentsCount, extraInfo, typologyCategory, appointmentId, appointmentCreationDate,
      appointmentDate, appointmentTitle, appointmentMessage, appointmentSummary, appointmentRead,
      appointmentArchived, appointmentTypology, appointmentSubTypology, appointmentDuration ->
    PatientContent(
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
      typologyCategory,
      appointmentId,
      appointmentCreationDate,
      appointmentDate,
      appointmentTitle,
      appointmentMessage,
      appointmentSummary,
      appointmentRead,
      appointmentArchived,
      appointmentTypology,
      appointmentSubTypology,
      appointmentDuration
    )
  }

  /**
   * Returns every row whose AppointmentId matches, so one appointment may yield several rows.
   */
  public fun <T : Any> selectContentForAppointmentId(
    AppointmentId: String,
    mapper: (
      Id: String,
      UserId: String?,
      PatientGuid: String?,
      MessageDate: Long?,
      UpdatedAt: Long?,
      Title: String?,
      Message: String?,
      EncodedMessage: String?,
      IsHtml: Boolean?,
      HtmlContent: String?,
      Date: Long?,
      Read: Boolean?,
      GlobalMessageId: String?,
      LinkToPrescription: String?,
      ContentSummary: String?,
      Archived: Boolean?,
      DurationString: String?,
      EventGuid: String?,
      Typology: String?,
      SubTypology: String?,
      AppointmentRequestId: String?,
      EventFromContentId: String?,
      PractitionerId: String?,
      AttachmentsCount: Long?,
      ExtraInfo: String?,
      TypologyCategory: String,
      AppointmentId_: String?,
      AppointmentCreationDate: Long?,
      AppointmentDate: Long?,
      AppointmentTitle: String?,
      AppointmentMessage: String?,
      AppointmentSummary: String?,
      AppointmentRead: Boolean?,
      AppointmentArchived: Boolean?,
      AppointmentTypology: String?,
      AppointmentSubTypology: String?,
      AppointmentDuration: String?,
    ) -> T,
  ): Query<T> = SelectContentForAppointmentIdQuery(AppointmentId) { cursor ->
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
      cursor.getString(25)!!,
      cursor.getString(26),
      cursor.getLong(27),
      cursor.getLong(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getBoolean(32),
      cursor.getBoolean(33),
      cursor.getString(34),
      cursor.getString(35),
      cursor.getString(36)
    )
  }

  public fun selectContentForAppointmentId(AppointmentId: String): Query<PatientContent> =
      selectContentForAppointmentId(AppointmentId) { id, userId, patientGuid, messageDate, updatedAt,
      title, message, encodedMessage, isHtml, htmlContent, date, read, globalMessageId,
      linkToPrescription, contentSummary, archived, durationString, eventGuid, typology,
      subTypology, appointmentRequestId, eventFromContentId, practitionerId, attachmentsCount,
      extra_info, typologyCategory, appointmentId_, appointmentCreationDate, appointmentDate,
      appointmentTitle, appointmentMessage, appointmentSummary, appointmentRead, appointmentArchived,
      appointmentTypology, appointmentSubTypology, appointmentDuration ->
    PatientContent(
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
      extra_info,
      typologyCategory,
      appointmentId_,
      appointmentCreationDate,
      appointmentDate,
      appointmentTitle,
      appointmentMessage,
      appointmentSummary,
      appointmentRead,
      appointmentArchived,
      appointmentTypology,
      appointmentSubTypology,
      appointmentDuration
    )
  }

  /**
   * EXISTS always returns exactly one row holding 0 or 1, which is why the !! on column 0 cannot
   * fail.
   */
  public fun hasArchivedPatientContents(PatientGuid: String): Query<Boolean> =
      HasArchivedPatientContentsQuery(PatientGuid) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * A row counts as unread if either Read or AppointmentRead is 0. This differs from the CASE used
   * for archived: a row whose AppointmentRead is 1 but whose Read is 0 still counts as unread
   * here.
   */
  public fun hasUnreadPatientContents(PatientGuid: String): Query<Boolean> =
      HasUnreadPatientContentsQuery(PatientGuid) { cursor ->
    cursor.getBoolean(0)!!
  }

  private inner class SelectAllPatientContentsQuery<out T : Any>(
    public val patientGuid: String,
    public val archived: Boolean?,
    public val read: Collection<Boolean>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Every query class here registers on the same four tables, so a write to any of them re-runs
     * all live queries of this class.
     */
    override fun addListener(listener: Listener) {
      // Results are invalidated when any of these tables changes, not only PatientContent, so
      // PatientContent is expected to be derived from them. Keep this list in step with the tables
      // it reads from, or observers will not see updates.
      driver.addListener("Content", "ContentTypology", "User", "Token", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Content", "ContentTypology", "User", "Token", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // The IN list has one placeholder per element of read, so its text changes with read.size;
      // that is why this query passes a null identifier and is not cached as a prepared statement.
      // An empty read yields an IN list with no values, so the filter can match no row.
      val readIndexes = createArguments(count = read.size)
      return driver.executeQuery(
        identifier = null,
          sql = """
          |SELECT PatientContent.Id, PatientContent.UserId, PatientContent.PatientGuid, PatientContent.MessageDate, PatientContent.UpdatedAt, PatientContent.Title, PatientContent.Message, PatientContent.EncodedMessage, PatientContent.IsHtml, PatientContent.HtmlContent, PatientContent.Date, PatientContent.Read, PatientContent.GlobalMessageId, PatientContent.LinkToPrescription, PatientContent.ContentSummary, PatientContent.Archived, PatientContent.DurationString, PatientContent.EventGuid, PatientContent.Typology, PatientContent.SubTypology, PatientContent.AppointmentRequestId, PatientContent.EventFromContentId, PatientContent.PractitionerId, PatientContent.AttachmentsCount, PatientContent.ExtraInfo, PatientContent.TypologyCategory, PatientContent.AppointmentId, PatientContent.AppointmentCreationDate, PatientContent.AppointmentDate, PatientContent.AppointmentTitle, PatientContent.AppointmentMessage, PatientContent.AppointmentSummary, PatientContent.AppointmentRead, PatientContent.AppointmentArchived, PatientContent.AppointmentTypology, PatientContent.AppointmentSubTypology, PatientContent.AppointmentDuration FROM PatientContent
          |WHERE PatientGuid = ?
          |AND (CASE WHEN AppointmentArchived IS NULL THEN Archived ${if (archived == null) "IS" else "="} ? ELSE AppointmentArchived ${if (archived != null) "=" else "IS"} ? END)
          |AND (Read IN $readIndexes OR (AppointmentRead IS NOT NULL AND AppointmentRead IN $readIndexes))
          """.trimMargin(),
        mapper = mapper,
        parameters = 3 + read.size + read.size
      ) {
        bindString(0, patientGuid)
        // Slots 1 and 2 take the same value because the archived test appears once in each CASE
        // branch, and only one of them is evaluated for any row.
        bindBoolean(1, archived)
        bindBoolean(2, archived)
          // The first copy of read fills slots 3 to 3 + read.size - 1; for read = [true, false]
          // that is slots 3 and 4.
          read.forEachIndexed { index, boolean ->
              bindBoolean(index + 3, boolean)
          }
          // The second copy starts right after the first, at read.size + 3; for read = [true,
          // false] that is slots 5 and 6. Reordering these loops or changing the offset would
          // misalign the values between the two IN lists.
          read.forEachIndexed { index, boolean ->
              bindBoolean(index + read.size + 3, boolean)
          }
      }
    }

    /**
     * The text names the source .sq file and query label, which helps to identify the query when
     * debugging.
     */
    override fun toString(): String = "PatientContent.sq:selectAllPatientContents"
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val Id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Content", "ContentTypology", "User", "Token", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Content", "ContentTypology", "User", "Token", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2085605226,
        """
        |SELECT PatientContent.Id, PatientContent.UserId, PatientContent.PatientGuid, PatientContent.MessageDate, PatientContent.UpdatedAt, PatientContent.Title, PatientContent.Message, PatientContent.EncodedMessage, PatientContent.IsHtml, PatientContent.HtmlContent, PatientContent.Date, PatientContent.Read, PatientContent.GlobalMessageId, PatientContent.LinkToPrescription, PatientContent.ContentSummary, PatientContent.Archived, PatientContent.DurationString, PatientContent.EventGuid, PatientContent.Typology, PatientContent.SubTypology, PatientContent.AppointmentRequestId, PatientContent.EventFromContentId, PatientContent.PractitionerId, PatientContent.AttachmentsCount, PatientContent.ExtraInfo, PatientContent.TypologyCategory, PatientContent.AppointmentId, PatientContent.AppointmentCreationDate, PatientContent.AppointmentDate, PatientContent.AppointmentTitle, PatientContent.AppointmentMessage, PatientContent.AppointmentSummary, PatientContent.AppointmentRead, PatientContent.AppointmentArchived, PatientContent.AppointmentTypology, PatientContent.AppointmentSubTypology, PatientContent.AppointmentDuration FROM PatientContent
        |WHERE Id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, Id)
    }

    override fun toString(): String = "PatientContent.sq:selectById"
  }

  private inner class SelectContentForAppointmentIdQuery<out T : Any>(
    public val AppointmentId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Content", "ContentTypology", "User", "Token", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Content", "ContentTypology", "User", "Token", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-833501486,
        """
        |SELECT PatientContent.Id, PatientContent.UserId, PatientContent.PatientGuid, PatientContent.MessageDate, PatientContent.UpdatedAt, PatientContent.Title, PatientContent.Message, PatientContent.EncodedMessage, PatientContent.IsHtml, PatientContent.HtmlContent, PatientContent.Date, PatientContent.Read, PatientContent.GlobalMessageId, PatientContent.LinkToPrescription, PatientContent.ContentSummary, PatientContent.Archived, PatientContent.DurationString, PatientContent.EventGuid, PatientContent.Typology, PatientContent.SubTypology, PatientContent.AppointmentRequestId, PatientContent.EventFromContentId, PatientContent.PractitionerId, PatientContent.AttachmentsCount, PatientContent.ExtraInfo, PatientContent.TypologyCategory, PatientContent.AppointmentId, PatientContent.AppointmentCreationDate, PatientContent.AppointmentDate, PatientContent.AppointmentTitle, PatientContent.AppointmentMessage, PatientContent.AppointmentSummary, PatientContent.AppointmentRead, PatientContent.AppointmentArchived, PatientContent.AppointmentTypology, PatientContent.AppointmentSubTypology, PatientContent.AppointmentDuration FROM PatientContent
        |WHERE AppointmentId = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, AppointmentId)
    }

    override fun toString(): String = "PatientContent.sq:selectContentForAppointmentId"
  }

  private inner class HasArchivedPatientContentsQuery<out T : Any>(
    public val PatientGuid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Content", "ContentTypology", "User", "Token", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Content", "ContentTypology", "User", "Token", listener = listener)
    }

    /**
     * The archived flag is resolved the same way as in selectAllPatientContents:
     * AppointmentArchived when it is non-null, Archived otherwise. A row where the chosen flag is
     * null does not count as archived.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1227062655,
        """
        |SELECT EXISTS (
        |    SELECT 1 FROM PatientContent
        |    WHERE PatientGuid = ?
        |    AND (CASE WHEN AppointmentArchived IS NULL THEN Archived = 1 ELSE AppointmentArchived = 1 END)
        |    LIMIT 1
        |)
        """.trimMargin(), mapper, 1) {
      bindString(0, PatientGuid)
    }

    override fun toString(): String = "PatientContent.sq:hasArchivedPatientContents"
  }

  private inner class HasUnreadPatientContentsQuery<out T : Any>(
    public val PatientGuid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Content", "ContentTypology", "User", "Token", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Content", "ContentTypology", "User", "Token", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-770586990,
        """
        |SELECT EXISTS (
        |    SELECT 1 FROM PatientContent
        |    WHERE PatientGuid = ?
        |    AND (Read = 0 OR AppointmentRead = 0)
        |    LIMIT 1
        |)
        """.trimMargin(), mapper, 1) {
      bindString(0, PatientGuid)
    }

    override fun toString(): String = "PatientContent.sq:hasUnreadPatientContents"
  }
}
