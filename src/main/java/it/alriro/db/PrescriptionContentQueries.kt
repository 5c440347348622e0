/*
 * Reads prescription records from the PrescriptionContent table through an SqlDriver. Each
 * 42-column row becomes either a PrescriptionContent or any type a caller's mapper builds. Each
 * public lookup only builds a Query object backed by a private inner query class; the SQL runs
 * later, when the caller executes or observes that Query. The row lambda then reads cursor columns
 * by position and decodes three text columns into enums through the adapter passed to the
 * constructor. Three lookups return rows (by content id, by prescription id, and by patient with
 * archive and read filters), two return a single EXISTS flag per patient, and all five register
 * listeners under the same five table names.
 */
package it.alriro.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import it.alriro.database.PrescriptionReasonEnum
import it.alriro.database.PrescriptionTypeEnum
import it.alriro.database.RequestedPrescriptionStatusEnum

/**
 * Inherits transaction support and the driver from TransacterImpl; the inner query classes reach
 * that same driver, which is why they are declared inner. The adapter is the only other state and
 * is only read: it decodes the status, reason and prescription type columns for every row-mapping
 * method below.
 */
class PrescriptionContentQueries(
    driver: SqlDriver,
    private val PrescriptionRequestAdapter: PrescriptionRequest.Adapter,
) : TransacterImpl(driver) {
    /**
     * The caller's mapper receives all 42 columns in SELECT order and decides the result type.
     * Column 0 is read with !!, so a row whose Id is null throws instead of reaching the mapper,
     * while every other column may arrive as null. Enum columns 33, 36 and 38 are stored as text
     * and go through the adapter only when non-null, so a null status arrives as null without
     * calling decode. These positions must match the SELECT list in SelectByContentIdQuery
     * exactly, because the cursor is read by index, not by name.
     */
    public fun <T : Any> selectByContentId(ContentId: String?, mapper: (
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
        typologyCategory: String?,
        prescriptionDate: Long?,
        updatedAt_: Long?,
        patientId: String?,
        practitionerId_: String?,
        description: String?,
        note: String?,
        detail: String?,
        packagesNumber: Long?,
        status: RequestedPrescriptionStatusEnum?,
        certificateType: String?,
        prescriptionCode: String?,
        reason: PrescriptionReasonEnum?,
        formResponseBlobbed: String?,
        prescriptionType: PrescriptionTypeEnum?,
        contentId: String?,
        prescriptionId: String?,
        mainDate: Long?,
    ) -> T): Query<T> = SelectByContentIdQuery(ContentId) { cursor ->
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
            cursor.getLong(25),
            cursor.getLong(26),
            cursor.getString(27),
            cursor.getString(28),
            cursor.getString(29),
            cursor.getString(30),
            cursor.getString(31),
            cursor.getLong(32),
            cursor.getString(33)?.let { PrescriptionRequestAdapter.statusAdapter.decode(it) },
            cursor.getString(34),
            cursor.getString(35),
            cursor.getString(36)?.let { PrescriptionRequestAdapter.reasonAdapter.decode(it) },
            cursor.getString(37),
            cursor.getString(38)?.let { PrescriptionRequestAdapter.prescriptionTypeAdapter.decode(it) },
            cursor.getString(39),
            cursor.getString(40),
            cursor.getLong(41)
        )
    }

    /**
     * Passes each of the 42 mapped values straight into the PrescriptionContent constructor in the
     * same order, so reordering either parameter list would swap fields of the same type without a
     * compile error. A null ContentId is allowed and looks up rows whose ContentId is NULL,
     * through the IS switch in the query class.
     */
    public fun selectByContentId(ContentId: String?): Query<PrescriptionContent> =
            selectByContentId(ContentId) { id, userId, patientGuid, messageDate, updatedAt, title,
                    message, encodedMessage, isHtml, htmlContent, date, read, globalMessageId,
                    linkToPrescription, contentSummary, archived, durationString, eventGuid, typology,
                    subTypology, appointmentRequestId, eventFromContentId, practitionerId,
                    attachmentsCount, typologyCategory, prescriptionDate, updatedAt_, patientId,
                    practitionerId_, description, note, detail, packagesNumber, status, certificateType,
                    prescriptionCode, reason, formResponseBlobbed, prescriptionType, contentId,
                    prescriptionId, mainDate ->
                PrescriptionContent(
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
                  typologyCategory,
                  prescriptionDate,
                  updatedAt_,
                  patientId,
                  practitionerId_,
                  description,
                  note,
                  detail,
                  packagesNumber,
                  status,
                  certificateType,
                  prescriptionCode,
                  reason,
                  formResponseBlobbed,
                  prescriptionType,
                  contentId,
                  prescriptionId,
                  mainDate
                )
            }

    /**
     * Uses the same column mapping as the content-id lookup but is keyed on a non-null
     * PrescriptionId, so it never matches rows whose PrescriptionId is NULL. Nothing in the SQL
     * limits the result to one row, so a caller that reads a single row relies on the table
     * holding at most one row per prescription id.
     */
    public fun <T : Any> selectByPrescriptionId(PrescriptionId: String, mapper: (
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
        typologyCategory: String?,
        prescriptionDate: Long?,
        updatedAt_: Long?,
        patientId: String?,
        practitionerId_: String?,
        description: String?,
        note: String?,
        detail: String?,
        packagesNumber: Long?,
        status: RequestedPrescriptionStatusEnum?,
        certificateType: String?,
        prescriptionCode: String?,
        reason: PrescriptionReasonEnum?,
        formResponseBlobbed: String?,
        prescriptionType: PrescriptionTypeEnum?,
        contentId: String?,
        prescriptionId: String?,
        mainDate: Long?,
    ) -> T): Query<T> = SelectByPrescriptionIdQuery(PrescriptionId) { cursor ->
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
            cursor.getLong(25),
            cursor.getLong(26),
            cursor.getString(27),
            cursor.getString(28),
            cursor.getString(29),
            cursor.getString(30),
            cursor.getString(31),
            cursor.getLong(32),
            cursor.getString(33)?.let { PrescriptionRequestAdapter.statusAdapter.decode(it) },
            cursor.getString(34),
            cursor.getString(35),
            cursor.getString(36)?.let { PrescriptionRequestAdapter.reasonAdapter.decode(it) },
            cursor.getString(37),
            cursor.getString(38)?.let { PrescriptionRequestAdapter.prescriptionTypeAdapter.decode(it) },
            cursor.getString(39),
            cursor.getString(40),
            cursor.getLong(41)
        )
    }

    /**
     * Builds PrescriptionContent from the generic mapper. The lambda names the prescription id
     * parameter prescriptionId_ and passes it in position 40, so the stored value comes from the
     * row's column, not from the PrescriptionId argument.
     */
    public fun selectByPrescriptionId(PrescriptionId: String): Query<PrescriptionContent> =
            selectByPrescriptionId(PrescriptionId) { id, userId, patientGuid, messageDate, updatedAt,
                    title, message, encodedMessage, isHtml, htmlContent, date, read, globalMessageId,
                    linkToPrescription, contentSummary, archived, durationString, eventGuid, typology,
                    subTypology, appointmentRequestId, eventFromContentId, practitionerId,
                    attachmentsCount, typologyCategory, prescriptionDate, updatedAt_, patientId,
                    practitionerId_, description, note, detail, packagesNumber, status, certificateType,
                    prescriptionCode, reason, formResponseBlobbed, prescriptionType, contentId,
                    prescriptionId_, mainDate ->
                PrescriptionContent(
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
                  typologyCategory,
                  prescriptionDate,
                  updatedAt_,
                  patientId,
                  practitionerId_,
                  description,
                  note,
                  detail,
                  packagesNumber,
                  status,
                  certificateType,
                  prescriptionCode,
                  reason,
                  formResponseBlobbed,
                  prescriptionType,
                  contentId,
                  prescriptionId_,
                  mainDate
                )
            }

    /**
     * Lists rows for one patient, filtered by archive state and by a set of read values.
     * patientGuid and archived may each be null, which matches rows holding NULL in that column
     * rather than dropping the filter. read holds numbers compared with the stored Read column,
     * while the mapper receives Read as a Boolean at index 11. For example, read = listOf(0L, 1L)
     * keeps rows with either stored value, and listOf(0L) keeps only the value that
     * hasUnreadPrescriptions counts as unread. The Query keeps a reference to the collection and
     * reads it again on each execution.
     */
    public fun <T : Any> selectAllPrescriptions(
        patientGuid: String?,
        archived: Boolean?,
        read: Collection<Long>,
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
            typologyCategory: String?,
            prescriptionDate: Long?,
            updatedAt_: Long?,
            patientId: String?,
            practitionerId_: String?,
            description: String?,
            note: String?,
            detail: String?,
            packagesNumber: Long?,
            status: RequestedPrescriptionStatusEnum?,
            certificateType: String?,
            prescriptionCode: String?,
            reason: PrescriptionReasonEnum?,
            formResponseBlobbed: String?,
            prescriptionType: PrescriptionTypeEnum?,
            contentId: String?,
            prescriptionId: String?,
            mainDate: Long?,
        ) -> T
    ): Query<T> = SelectAllPrescriptionsQuery(patientGuid, archived, read) { cursor ->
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
            cursor.getLong(25),
            cursor.getLong(26),
            cursor.getString(27),
            cursor.getString(28),
            cursor.getString(29),
            cursor.getString(30),
            cursor.getString(31),
            cursor.getLong(32),
            cursor.getString(33)?.let { PrescriptionRequestAdapter.statusAdapter.decode(it) },
            cursor.getString(34),
            cursor.getString(35),
            cursor.getString(36)?.let { PrescriptionRequestAdapter.reasonAdapter.decode(it) },
            cursor.getString(37),
            cursor.getString(38)?.let { PrescriptionRequestAdapter.prescriptionTypeAdapter.decode(it) },
            cursor.getString(39),
            cursor.getString(40),
            cursor.getLong(41)
        )
    }

    /**
     * Wraps the generic listing in PrescriptionContent. The lambda parameters patientGuid,
     * archived and read shadow the method's filter arguments of the same names, so inside the
     * lambda they hold each row's values, not the filters.
     */
    public fun selectAllPrescriptions(
        patientGuid: String?,
        archived: Boolean?,
        read: Collection<Long>,
    ): Query<PrescriptionContent> = selectAllPrescriptions(patientGuid, archived, read) { id, userId,
            patientGuid, messageDate, updatedAt, title, message, encodedMessage, isHtml, htmlContent,
            date, read, globalMessageId, linkToPrescription, contentSummary, archived, durationString,
            eventGuid, typology, subTypology, appointmentRequestId, eventFromContentId, practitionerId,
            attachmentsCount, typologyCategory, prescriptionDate, updatedAt_, patientId, practitionerId_,
            description, note, detail, packagesNumber, status, certificateType, prescriptionCode, reason,
            formResponseBlobbed, prescriptionType, contentId, prescriptionId, mainDate ->
        PrescriptionContent(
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
          typologyCategory,
          prescriptionDate,
          updatedAt_,
          patientId,
          practitionerId_,
          description,
          note,
          detail,
          packagesNumber,
          status,
          certificateType,
          prescriptionCode,
          reason,
          formResponseBlobbed,
          prescriptionType,
          contentId,
          prescriptionId,
          mainDate
        )
    }

    /**
     * Returns a one-row Query whose value is true when the patient has at least one row with
     * Archived = 1. EXISTS always yields exactly one non-null 0 or 1, so getBoolean(0)!! does not
     * meet a null here. A null patientGuid checks rows whose PatientGuid is NULL.
     */
    public fun hasArchivedPrescriptions(patientGuid: String?): Query<Boolean> =
            HasArchivedPrescriptionsQuery(patientGuid) { cursor ->
        cursor.getBoolean(0)!!
    }

    /**
     * Has the same shape as hasArchivedPrescriptions, but is true when any row for the patient has
     * Read = 0. Both return a Query rather than a plain value, so the caller can execute it once
     * or subscribe to it. Subscribers are notified through the same five table listeners as the
     * row queries.
     */
    public fun hasUnreadPrescriptions(patientGuid: String?): Query<Boolean> =
            HasUnreadPrescriptionsQuery(patientGuid) { cursor ->
        cursor.getBoolean(0)!!
    }

    /**
     * Holds the content-id argument and the row mapper for the content-id lookup. Nothing runs
     * until execute is called, and each call runs the SQL again with the stored ContentId.
     */
    private inner class SelectByContentIdQuery<out T : Any>(
        public val ContentId: String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Registers under the five names this query depends on. A write notified only under the
         * name PrescriptionContent would not reach this listener, because that name is not in the
         * list.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("Content", "ContentTypology", "User", "Token", "PrescriptionRequest",
                    listener = listener)
        }

        /**
         * Must name the same five tables as addListener; a listener still registered under a name
         * not removed here would keep receiving notifications after the query is dropped.
         */
        override fun removeListener(listener: Listener) {
            driver.removeListener("Content", "ContentTypology", "User", "Token", "PrescriptionRequest",
                    listener = listener)
        }

        /**
         * The operator is chosen from the argument when the SQL text is built. ContentId = ? with
         * a NULL bound matches nothing in SQL, so a null argument switches to IS, which does match
         * NULL. Because the text varies with the argument, identifier is null and the driver has
         * no fixed key under which to cache the statement. The SELECT list names
         * PrescriptionContent.UpdatedAt at positions 4 and 26 and
         * PrescriptionContent.PractitionerId at positions 22 and 28. The mapper receives each pair
         * as separate parameters, with and without the trailing underscore.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
            identifier = null,
            sql = """
            |SELECT PrescriptionContent.Id, PrescriptionContent.UserId, PrescriptionContent.PatientGuid, PrescriptionContent.MessageDate, PrescriptionContent.UpdatedAt, PrescriptionContent.Title, PrescriptionContent.Message, PrescriptionContent.EncodedMessage, PrescriptionContent.IsHtml, PrescriptionContent.HtmlContent, PrescriptionContent.Date, PrescriptionContent.Read, PrescriptionContent.GlobalMessageId, PrescriptionContent.LinkToPrescription, PrescriptionContent.ContentSummary, PrescriptionContent.Archived, PrescriptionContent.DurationString, PrescriptionContent.EventGuid, PrescriptionContent.Typology, PrescriptionContent.SubTypology, PrescriptionContent.AppointmentRequestId, PrescriptionContent.EventFromContentId, PrescriptionContent.PractitionerId, PrescriptionContent.AttachmentsCount, PrescriptionContent.TypologyCategory, PrescriptionContent.PrescriptionDate, PrescriptionContent.UpdatedAt, PrescriptionContent.PatientId, PrescriptionContent.PractitionerId, PrescriptionContent.Description, PrescriptionContent.Note, PrescriptionContent.Detail, PrescriptionContent.PackagesNumber, PrescriptionContent.Status, PrescriptionContent.CertificateType, PrescriptionContent.PrescriptionCode, PrescriptionContent.Reason, PrescriptionContent.FormResponseBlobbed, PrescriptionContent.PrescriptionType, PrescriptionContent.ContentId, PrescriptionContent.PrescriptionId, PrescriptionContent.MainDate FROM PrescriptionContent
            |WHERE ContentId ${ if (ContentId == null) "IS" else "=" } ?
            """.trimMargin(),
            mapper = mapper,
            parameters = 1
        ) {
            // Index 0 is the only placeholder; when ContentId is null this binds SQL NULL, which
            // the IS form above matches.
            bindString(0, ContentId)
        }

        /**
         * Label in the form file:queryName, returned when the query object is printed.
         */
        override fun toString(): String = "PrescriptionContent.sq:selectByContentId"
    }

    /**
     * Keeps the non-null prescription id and the row mapper; because the type forbids null, the
     * SQL below needs no IS branch.
     */
    private inner class SelectByPrescriptionIdQuery<out T : Any>(
        public val PrescriptionId: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Uses the same five listener names as every other query in this class, so a change
         * notified under any of them reaches this query too.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("Content", "ContentTypology", "User", "Token", "PrescriptionRequest",
                    listener = listener)
        }

        /**
         * Mirrors addListener; the names and the listener must match for the registration to be
         * removed.
         */
        override fun removeListener(listener: Listener) {
            driver.removeListener("Content", "ContentTypology", "User", "Token", "PrescriptionRequest",
                    listener = listener)
        }

        /**
         * The SQL text never changes, so it carries a fixed identifier that lets the driver reuse
         * one prepared statement across executions. The other four queries pass null because their
         * operator depends on whether an argument is null.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
            identifier = -794847941,
            sql = """
            |SELECT PrescriptionContent.Id, PrescriptionContent.UserId, PrescriptionContent.PatientGuid, PrescriptionContent.MessageDate, PrescriptionContent.UpdatedAt, PrescriptionContent.Title, PrescriptionContent.Message, PrescriptionContent.EncodedMessage, PrescriptionContent.IsHtml, PrescriptionContent.HtmlContent, PrescriptionContent.Date, PrescriptionContent.Read, PrescriptionContent.GlobalMessageId, PrescriptionContent.LinkToPrescription, PrescriptionContent.ContentSummary, PrescriptionContent.Archived, PrescriptionContent.DurationString, PrescriptionContent.EventGuid, PrescriptionContent.Typology, PrescriptionContent.SubTypology, PrescriptionContent.AppointmentRequestId, PrescriptionContent.EventFromContentId, PrescriptionContent.PractitionerId, PrescriptionContent.AttachmentsCount, PrescriptionContent.TypologyCategory, PrescriptionContent.PrescriptionDate, PrescriptionContent.UpdatedAt, PrescriptionContent.PatientId, PrescriptionContent.PractitionerId, PrescriptionContent.Description, PrescriptionContent.Note, PrescriptionContent.Detail, PrescriptionContent.PackagesNumber, PrescriptionContent.Status, PrescriptionContent.CertificateType, PrescriptionContent.PrescriptionCode, PrescriptionContent.Reason, PrescriptionContent.FormResponseBlobbed, PrescriptionContent.PrescriptionType, PrescriptionContent.ContentId, PrescriptionContent.PrescriptionId, PrescriptionContent.MainDate FROM PrescriptionContent
            |WHERE PrescriptionId = ?
            """.trimMargin(),
            mapper = mapper,
            parameters = 1
        ) {
            // Binds the id to the only placeholder; an id with no matching row gives an empty
            // result, not an error.
            bindString(0, PrescriptionId)
        }

        /**
         * Printed label for this lookup, matching the method name selectByPrescriptionId.
         */
        override fun toString(): String = "PrescriptionContent.sq:selectByPrescriptionId"
    }

    /**
     * Carries the three filters; the size of Read sets how many placeholders the IN list gets.
     */
    private inner class SelectAllPrescriptionsQuery<out T : Any>(
        public val PatientGuid: String?,
        public val Archived: Boolean?,
        public val Read: Collection<Long>,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Registers under the five shared names, so a write notified under any of them tells this
         * list to refresh.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("Content", "ContentTypology", "User", "Token", "PrescriptionRequest",
                    listener = listener)
        }

        /**
         * Removes the registration made by addListener, using the identical name list.
         */
        override fun removeListener(listener: Listener) {
            driver.removeListener("Content", "ContentTypology", "User", "Token", "PrescriptionRequest",
                    listener = listener)
        }

        /**
         * Builds the SQL on every execution, because both the null checks and the length of the IN
         * list depend on the stored arguments.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            // createArguments yields one ? placeholder per element in a parenthesised list; for
            // Read = listOf(0L, 1L) the clause becomes Read IN (?, ?).
            val ReadIndexes = createArguments(count = Read.size)
            // parameters must equal the number of placeholders: one each for PatientGuid and
            // Archived plus one per Read element, so the listOf(0L, 1L) example gives 4.
            return driver.executeQuery(
              identifier = null,
              sql = """
              |SELECT PrescriptionContent.Id, PrescriptionContent.UserId, PrescriptionContent.PatientGuid, PrescriptionContent.MessageDate, PrescriptionContent.UpdatedAt, PrescriptionContent.Title, PrescriptionContent.Message, PrescriptionContent.EncodedMessage, PrescriptionContent.IsHtml, PrescriptionContent.HtmlContent, PrescriptionContent.Date, PrescriptionContent.Read, PrescriptionContent.GlobalMessageId, PrescriptionContent.LinkToPrescription, PrescriptionContent.ContentSummary, PrescriptionContent.Archived, PrescriptionContent.DurationString, PrescriptionContent.EventGuid, PrescriptionContent.Typology, PrescriptionContent.SubTypology, PrescriptionContent.AppointmentRequestId, PrescriptionContent.EventFromContentId, PrescriptionContent.PractitionerId, PrescriptionContent.AttachmentsCount, PrescriptionContent.TypologyCategory, PrescriptionContent.PrescriptionDate, PrescriptionContent.UpdatedAt, PrescriptionContent.PatientId, PrescriptionContent.PractitionerId, PrescriptionContent.Description, PrescriptionContent.Note, PrescriptionContent.Detail, PrescriptionContent.PackagesNumber, PrescriptionContent.Status, PrescriptionContent.CertificateType, PrescriptionContent.PrescriptionCode, PrescriptionContent.Reason, PrescriptionContent.FormResponseBlobbed, PrescriptionContent.PrescriptionType, PrescriptionContent.ContentId, PrescriptionContent.PrescriptionId, PrescriptionContent.MainDate FROM PrescriptionContent
              |WHERE PatientGuid ${ if (PatientGuid == null) "IS" else "=" } ?
              |AND Archived ${ if (Archived == null) "IS" else "=" } ?
              |AND Read IN $ReadIndexes
              """.trimMargin(),
              mapper = mapper,
              parameters = 2 + Read.size
            ) {
              // Index 0 is PatientGuid; binding null pairs with the IS form chosen in the SQL
              // text.
              bindString(0, PatientGuid)
              // Index 1 is Archived; bindBoolean takes the nullable value, and null pairs with the
              // Archived IS ? form.
              bindBoolean(1, Archived)
              // Read values take indexes from 2 upward, in the collection's iteration order, right
              // after the two fixed parameters, matching the placeholder order in the SQL. With
              // listOf(0L, 1L) they land at 2 and 3. A duplicate element adds one more placeholder
              // and does not change which rows match.
              Read.forEachIndexed { index, Read ->
                  bindLong(2 + index, Read)
              }
            }
        }

        /**
         * Printed label naming the listing query.
         */
        override fun toString(): String = "PrescriptionContent.sq:selectAllPrescriptions"
    }

    /**
     * Holds the patient filter for the archived check; its row mapper reads only column 0.
     */
    private inner class HasArchivedPrescriptionsQuery<out T : Any>(
        public val PatientGuid: String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Shares the five listener names, so the archived flag is notified after the same writes
         * that notify the row queries.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("Content", "ContentTypology", "User", "Token", "PrescriptionRequest",
                    listener = listener)
        }

        /**
         * Removes the listener under the same names that addListener used.
         */
        override fun removeListener(listener: Listener) {
            driver.removeListener("Content", "ContentTypology", "User", "Token", "PrescriptionRequest",
                    listener = listener)
        }

        /**
         * EXISTS stops at the first matching row, so the LIMIT 1 inside does not change the
         * result. The outer SELECT returns one row holding 0 or 1 even when the patient has no
         * rows at all. Archived = 1 is a literal comparison, so rows whose Archived is NULL are
         * not counted.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
            identifier = null,
            sql = """
            |SELECT EXISTS (
            |    SELECT 1 FROM PrescriptionContent
            |    WHERE PatientGuid ${ if (PatientGuid == null) "IS" else "=" } ?
            |    AND Archived = 1
            |    LIMIT 1
            |)
            """.trimMargin(),
            mapper = mapper,
            parameters = 1
        ) {
            // Only PatientGuid is bound; the Archived value is fixed in the SQL text.
            bindString(0, PatientGuid)
        }

        /**
         * Printed label for the archived check.
         */
        override fun toString(): String = "PrescriptionContent.sq:hasArchivedPrescriptions"
    }

    /**
     * Has the same structure as the archived check, with the patient filter as its only argument.
     */
    private inner class HasUnreadPrescriptionsQuery<out T : Any>(
        public val PatientGuid: String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Listens on the same five names as the other queries here.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("Content", "ContentTypology", "User", "Token", "PrescriptionRequest",
                    listener = listener)
        }

        /**
         * Must mirror addListener exactly for the listener to be removed.
         */
        override fun removeListener(listener: Listener) {
            driver.removeListener("Content", "ContentTypology", "User", "Token", "PrescriptionRequest",
                    listener = listener)
        }

        /**
         * Counts a row as unread only when Read is exactly 0; a row whose Read is NULL is not
         * counted, because NULL = 0 is not true in SQL. As in the archived check, EXISTS yields a
         * single row holding 0 or 1.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
            identifier = null,
            sql = """
            |SELECT EXISTS (
            |    SELECT 1 FROM PrescriptionContent
            |    WHERE PatientGuid ${ if (PatientGuid == null) "IS" else "=" } ?
            |    AND Read = 0
            |    LIMIT 1
            |)
            """.trimMargin(),
            mapper = mapper,
            parameters = 1
        ) {
            // Binds the patient id, or NULL for the IS form.
            bindString(0, PatientGuid)
        }

        /**
         * Printed label for the unread check.
         */
        override fun toString(): String = "PrescriptionContent.sq:hasUnreadPrescriptions"
    }
}
