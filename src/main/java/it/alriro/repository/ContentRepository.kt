/*
 * Wraps the generated SQLDelight queries of a Database so callers get either Flows that re-run and
 * re-emit when the underlying tables change, or one-shot synchronous results. Read methods pick a
 * query variant from ContentDbFilter or PractitionerQueryFilter, then map rows on Dispatchers.IO.
 * Write methods that take lists run inside database.transaction, so each batch is applied as one
 * unit. No state is kept besides the Database handle, so methods can be called in any order.
 */
package it.alriro.repository

import app.cash.sqldelight.Query
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOne
import app.cash.sqldelight.coroutines.mapToOneOrNull

import it.alriro.Database
import it.alriro.database.Identifier
import it.alriro.db.Attachment
import it.alriro.db.Content
import it.alriro.db.LoggedUserContent
import it.alriro.db.PatientContent
import it.alriro.db.SpecialMessage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow

class ContentRepository(
    private val database: Database
) {

    /**
     * Only practitionerQuery, archived and read shape this query; filter.patientId is not used
     * here. The read filter is passed as a list of accepted flags, so ReadFilter.All sends [true,
     * false] and matches rows in either state.
     */
    fun getContentsFromDb(filter: ContentDbFilter): Flow<List<LoggedUserContent>> {
        val q = database.contentQueries

        return when (val practitionerFilter = filter.practitionerQuery) {
            is PractitionerQueryFilter.Disabled -> q.selectAllContents(filter.archived, filter.read.values)
            is PractitionerQueryFilter.NoPractitioner -> q.selectAllContentsForPractitioner(
                currentPractitionerId = null,
                archived = filter.archived,
                read = filter.read.values
            )
            is PractitionerQueryFilter.PractitionerId -> q.selectAllContentsForPractitioner(
                currentPractitionerId = practitionerFilter.practitionerId,
                archived = filter.archived,
                read = filter.read.values
            )
        }
            .asFlow()
            .mapToList(Dispatchers.IO)
    }

    /**
     * Only patientId, archived and read are used; practitionerQuery is not consulted. A null
     * patientId is sent to the query as an empty string guid rather than skipping the query.
     */
    fun getPatientContentsFromDb(filter: ContentDbFilter): Flow<List<PatientContent>> {
        return database.patientContentQueries
            .selectAllPatientContents(filter.patientId?.guid ?: "", filter.archived, filter.read.values)
            .asFlow()
            .mapToList(Dispatchers.IO)
    }

    /**
     * Uses the same three-way practitioner scoping as getContentsFromDb. mapToOne expects the
     * query to yield exactly one row each time it runs.
     */
    fun hasArchivedContentsFromDb(practitionerFilter: PractitionerQueryFilter = PractitionerQueryFilter.Disabled): Flow<Boolean> {
        val q = database.contentQueries

        return when (practitionerFilter) {
            is PractitionerQueryFilter.Disabled -> q.hasArchivedContents()
            is PractitionerQueryFilter.NoPractitioner -> q.hasArchivedContentsForPractitioner(practitionerId = null)
            is PractitionerQueryFilter.PractitionerId -> q.hasArchivedContentsForPractitioner(practitionerId = practitionerFilter.practitionerId)
        }
            .asFlow()
            .mapToOne(Dispatchers.IO)
    }

    fun hasArchivedPatientContentsFromDb(patientId: Identifier): Flow<Boolean> {
        return database.patientContentQueries
            .hasArchivedPatientContents(patientId.guid)
            .asFlow()
            .mapToOne(Dispatchers.IO)
    }

    /**
     * Returns the Query unexecuted so the Flow and synchronous counters share one scoping rule and
     * each caller decides whether to observe or execute it.
     */
    private fun queryUnreadContents(practitionerFilter: PractitionerQueryFilter = PractitionerQueryFilter.Disabled): Query<Long> {
        val q = database.contentQueries

        return when (practitionerFilter) {
            is PractitionerQueryFilter.Disabled -> q.countUnreadContents()
            is PractitionerQueryFilter.NoPractitioner -> q.countUnreadContentsForPractitioner(practitionerId = null)
            is PractitionerQueryFilter.PractitionerId -> q.countUnreadContentsForPractitioner(practitionerId = practitionerFilter.practitionerId)
        }
    }

    fun countUnreadContentsFromDb(practitionerFilter: PractitionerQueryFilter = PractitionerQueryFilter.Disabled): Flow<Long> {
        return queryUnreadContents(practitionerFilter)
            .asFlow()
            .mapToOne(Dispatchers.IO)
    }

    /**
     * executeAsOne runs on the calling thread, so this blocks until the count is read, and it
     * throws if the query returns no row or more than one.
     */
    fun countUnreadContentsFromDbSync(practitionerFilter: PractitionerQueryFilter = PractitionerQueryFilter.Disabled): Long {
        return queryUnreadContents(practitionerFilter)
            .executeAsOne()
    }

    fun hasUnreadPatientContentsFromDb(patientId: Identifier): Flow<Boolean> {
        return database.patientContentQueries
            .hasUnreadPatientContents(patientId.guid)
            .asFlow()
            .mapToOne(Dispatchers.IO)
    }

    /**
     * mapToOneOrNull emits null while no row has this id, and emits again if the row later
     * appears.
     */
    fun getContentByIdFromDb(contentId: String): Flow<LoggedUserContent?>{
        return database.contentQueries
            .selectById(contentId)
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
    }

    fun getPatientContentByIdFromDb(contentId: String): Flow<PatientContent?>{
        return database.patientContentQueries
            .selectById(contentId)
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
    }

    /**
     * Emits null when no patient content is linked to the appointment id.
     */
    fun getPatientContentByAppointmentIdFromDb(appointmentId: String): Flow<PatientContent?>{
        return database.patientContentQueries
            .selectContentForAppointmentId(appointmentId)
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
    }

    fun getAttachmentsFromDb(): Flow<List<Attachment>> {
        return database.attachmentQueries
            .selectAll()
            .asFlow()
            .mapToList(Dispatchers.IO)
    }

    fun getAttachmentsByContentIdFromDb(contentId: String): Flow<List<Attachment>> {
        return database.attachmentQueries
            .selectByContentId(contentId)
            .asFlow()
            .mapToList(Dispatchers.IO)
    }

    fun getUnreadSpecialMessages(): Flow<List<SpecialMessage>> {
        return database.specialMessageQueries
            .selectUnreadSpecialMessages()
            .asFlow()
            .mapToList(Dispatchers.IO)
    }

    /**
     * Every Content field is passed positionally, so this argument order must match
     * insertOrUpdate's parameters; adding a column means changing both. Because all upserts share
     * one transaction, an exception partway through rolls back the earlier rows of the same batch.
     */
    fun persistContents(contents: List<Content>) {
        database.transaction {
            contents.forEach {
                database.contentQueries.insertOrUpdate(
                    it.id,
                    it.userId,
                    it.patientGuid,
                    it.messageDate,
                    it.updatedAt,
                    it.title,
                    it.message,
                    it.encodedMessage,
                    it.isHtml,
                    it.htmlContent,
                    it.date,
                    it.read,
                    it.globalMessageId,
                    it.linkToPrescription,
                    it.contentSummary,
                    it.archived,
                    it.durationString,
                    it.eventGuid,
                    it.typology,
                    it.subTypology,
                    it.appointmentRequestId,
                    it.eventFromContentId,
                    it.practitionerId,
                    it.attachmentsCount,
                    it.extraInfo
                )
            }
        }
    }

    /**
     * Each attachment row is passed whole to insert, all inside one transaction.
     */
    fun persistAttachments(attachments: List<Attachment>) {
        database.transaction {
            attachments.forEach { at ->
                database.attachmentQueries.insert(at)
            }
        }
    }

    /**
     * Only the non-null arguments are written. For example, patchState(id, archived = true) calls
     * markAsArchived(true, id) and leaves read untouched; passing both uses the combined
     * patchState query, and passing neither runs no query at all.
     */
    fun patchState(
        contentId: String,
        read: Boolean? = null,
        archived: Boolean? = null,
    ) {
        when {
            read != null && archived != null -> database.contentQueries.patchState(read, archived, contentId)
            read != null -> database.contentQueries.markAsRead(read, contentId)
            archived != null -> database.contentQueries.markAsArchived(archived, contentId)
        }
    }

    fun persistSpecialMessages(specialMessages: List<SpecialMessage>) {
        database.transaction {
            specialMessages.forEach { sm ->
                database.specialMessageQueries.insert(sm)
            }
        }
    }

    /**
     * Reuses the single-item method for each id but wraps the loop in one transaction, so either
     * all ids are marked or none are if one fails. An empty list does nothing.
     */
    fun markSpecialMessagesAsRead(specialMessageIds: List<String>) {
        database.transaction {
            specialMessageIds.forEach {
                markSpecialMessageAsRead(it)
            }
        }
    }

    fun markSpecialMessageAsRead(specialMessageId: String) {
        database.specialMessageQueries.markAsRead(specialMessageId)
    }

    /**
     * Executes synchronously on the calling thread; a null notificationsCount in the single result
     * row is reported as 0.
     */
    fun countUnreadNotifications(): Long {
        return database.contentQueries
            .countUnreadNotifications()
            .executeAsOne()
            .notificationsCount ?: 0L
    }

    /**
     * Defaults describe the widest read: no patient, no practitioner scoping, non-archived rows
     * only, and both read states.
     */
    data class ContentDbFilter(
        val patientId: Identifier? = null,
        val practitionerQuery: PractitionerQueryFilter = PractitionerQueryFilter.Disabled,
        val archived: Boolean = false,
        val read: ReadFilter = ReadFilter.All,
    ) {

        /**
         * values is handed straight to the queries' read parameter, so each object names the read
         * flags a row may have to be included.
         */
        sealed class ReadFilter(val values: List<Boolean>) {
            data object All : ReadFilter(listOf(true, false))
            data object Read : ReadFilter(listOf(true))
            data object Unread : ReadFilter(listOf(false))
        }
    }

    /**
     * Disabled selects the unscoped query variants; NoPractitioner and PractitionerId both select
     * the ForPractitioner variants, passing a null id or the wrapped string respectively.
     */
    sealed interface PractitionerQueryFilter {
        data object Disabled : PractitionerQueryFilter
        data object NoPractitioner : PractitionerQueryFilter
        /**
         * As a value class it carries only the practitioner id string, read back through
         * practitionerId when building the query.
         */
        @JvmInline
        value class PractitionerId(val practitionerId: String) : PractitionerQueryFilter
    }

}
