/*
 * Stores prescription requests and a patient's drug, visit and certificate history, and exposes
 * them as Flows. Writes happen inside one database transaction per call. Reads re-run their
 * SQLDelight query on the IO dispatcher whenever the queried tables change, so collectors see
 * later writes. Every patient-scoped lookup uses the identifier's guid and never its id.
 */
package it.alriro.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOne
import app.cash.sqldelight.coroutines.mapToOneOrNull
import it.alriro.Database
import it.alriro.database.Identifier
import it.alriro.database.PatientRequestsHistory
import it.alriro.database.PrescriptionReasonEnum
import it.alriro.db.Certificate
import it.alriro.db.Drug
import it.alriro.db.LatestVisit
import it.alriro.db.PrescriptionContent
import it.alriro.db.PrescriptionRequest
import it.alriro.utils.longValues
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class PrescriptionRepository(private val database: Database) {
    fun persistRequests(
        prescriptions: List<PrescriptionRequest>,
    ) {
        // One transaction for the whole list: a failing insert leaves none of the requests stored.
        database.transaction {
            prescriptions.forEach {
                database.prescriptionRequestQueries.insert(it)
            }
        }
    }

    fun persistRequestsHistory(
        prescriptions: PatientRequestsHistory,
    ) {
        // Drugs, visits and certificates commit together, so a failure in any of them rolls back
        // all three groups.
        database.transaction {
            prescriptions.drugs.forEach {
                database.drugQueries.insert(it)
            }
            prescriptions.visits.forEach {
                database.visitQueries.insert(it)
            }
            prescriptions.certificates.forEach {
                database.certificateQueries.insert(it)
            }
        }
    }

    fun hasArchivedPrescriptionRequestsFromDb(
        patientId: Identifier
    ): Flow<Boolean> {
        // mapToOne requires the query to yield exactly one row, which becomes the emitted boolean.
        return database.prescriptionContentQueries.hasArchivedPrescriptions(
            patientGuid = patientId.guid
        )
            .asFlow()
            .mapToOne(Dispatchers.IO)
    }

    fun hasUnreadPrescriptionRequestsFromDb(
        patientId: Identifier
    ): Flow<Boolean> {
        return database.prescriptionContentQueries.hasUnreadPrescriptions(
            patientGuid = patientId.guid
        )
            .asFlow()
            .mapToOne(Dispatchers.IO)
    }

    fun getPrescriptionRequestsFromDb(
        filter: ContentRepository.ContentDbFilter
    ): Flow<List<PrescriptionContent>> {
        // A filter without a patient falls back to an empty guid, and the read filter's values are
        // passed as their longValues list.
        return database.prescriptionContentQueries.selectAllPrescriptions(
            patientGuid = filter.patientId?.guid ?: "",
            archived = filter.archived,
            read = filter.read.values.longValues
        )
            .asFlow()
            .mapToList(Dispatchers.IO)
    }

    fun getDrugsHistory(patientId: Identifier): Flow<List<Drug>> {
        return database.drugQueries.selectAll(patientId.guid)
            .asFlow()
            .mapToList(Dispatchers.IO)
    }

    fun getVisitsHistory(patientId: Identifier): Flow<List<LatestVisit>> {
        // Visit history comes from the latestVisit query rather than a plain select of all visits.
        return database.visitQueries.latestVisit(patientId.guid)
            .asFlow()
            .mapToList(Dispatchers.IO)
    }

    fun getCertificatesHistory(patientId: Identifier): Flow<List<Certificate>> {
        return database.certificateQueries.selectAll(patientId.guid)
            .asFlow()
            .mapToList(Dispatchers.IO)
    }

    fun getPrescriptionReasons(): Flow<List<PrescriptionReasonEnum>> {
        // Emits every PrescriptionReasonEnum entry once and completes; it reads no database and
        // never re-emits.
        return flowOf(PrescriptionReasonEnum.entries.toList())
    }

    fun getPrescriptionContentByContentIdFromDb(
        contentId: String,
    ): Flow<PrescriptionContent?> {
        // Emits null while no content row has this content id.
        return database.prescriptionContentQueries.selectByContentId(contentId)
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
    }

    fun getPrescriptionContentByPrescriptionIdFromDb(
        prescriptionId: String,
    ): Flow<PrescriptionContent?> {
        // Same as the lookup above but matched on the prescription id.
        return database.prescriptionContentQueries.selectByPrescriptionId(prescriptionId)
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
    }
}
