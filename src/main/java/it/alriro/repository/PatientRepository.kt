/*
 * Reads and writes patient glances, their configurations and summary info in the local SQLDelight
 * database. Read methods return Flows that re-run their query on the IO dispatcher whenever the
 * queried tables change, so inserts made by the persist methods reach active collectors. Each
 * persist method converts DTOs to rows through the transformation helpers and wraps all its
 * inserts in one transaction, so a batch is stored whole or not at all.
 */
package it.alriro.repository

import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import app.cash.sqldelight.coroutines.asFlow
import it.alriro.Database
import it.alriro.database.Identifier
import it.alriro.db.PatientConfiguration
import it.alriro.db.PatientGlance
import it.alriro.db.SummaryWithCells
import it.alriro.networking.dto.PatientGlanceDto
import it.alriro.networking.dto.SummaryInfoDto
import it.alriro.transformations.PatientTransformations
import it.alriro.transformations.SummaryTransformations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json

class PatientRepository(
    private val database: Database,
    private val jsonHandler: Json,
    private val summaryTransformations: SummaryTransformations
) {
    fun getPatientsFromDb(): Flow<List<PatientGlance>> {
        return database.patientGlanceQueries.selectAll()
            .asFlow()
            .mapToList(Dispatchers.IO)
    }

    /**
     * Runs once on the calling thread; unlike the other reads it does not follow later changes.
     */
    fun countPatientsFromDbSync(): Long {
        return database.patientGlanceQueries.countAll()
            .executeAsOne()
    }

    fun getPatientFromDb(patientId: Identifier): Flow<PatientGlance?> {
        return database.patientGlanceQueries.selectById(
            id = patientId.id,
            guid = patientId.guid
        )
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
    }

    /**
     * Looks up by id alone; the Flow emits null while no configuration row matches.
     */
    fun getPatientConfigurationFromDb(patientId: Identifier): Flow<PatientConfiguration?> {
        return database.patientConfigurationQueries.selectById(
            patientId.id
        )
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
    }

    fun persistPatientGlances(
        patientGlances: List<PatientGlanceDto>
    ) {
        database.transaction {
            patientGlances.forEach { patientDto ->
                val entry = PatientTransformations.dtoToDbo(patientDto)
                database.patientGlanceQueries.insert(entry)

                // The configuration is keyed by the identifier of the converted glance row, tying
                // it to the id and guid just inserted.
                val configuration = PatientTransformations.dtoToDbo(
                    entry.identifier,
                    patientDto.configurations
                )
                database.patientConfigurationQueries.insert(configuration)
            }
        }
    }

    fun persistSummaryInfo(patientId: Identifier, summaryInfoList: List<SummaryInfoDto>) {
        database.transaction {
            // A summary whose conversion yields null is skipped, so neither it nor its cells are
            // written.
            summaryInfoList.forEach { summaryInfo ->
                summaryTransformations.dtoToDbo(patientId, summaryInfo)?.let {

                    database.summaryInfoQueries.insert(it)
                    // Cells are stored as one JSON string tied to the summary row's id.
                    database.summaryInfoCellQueries.insertIfDifferent(
                        summaryInfoId = it.id,
                        jsonContent = summaryTransformations.dtoToJsonString(summaryInfo.cells)
                    )
                }
            }
        }
    }

    fun getSummaryInfo(patientId: Identifier): Flow<List<SummaryWithCells>> {
        return database.summaryInfoQueries.summaryWithCells(patientId.id)
            .asFlow()
            .mapToList(Dispatchers.IO)
    }

    // Completes the missing half of the identifier from the DB; without a match the given identifier is returned as is
    fun getFullPatientIdentifier(patientId: Identifier): Identifier? {
        return when {
            // both empty
            patientId.id.isBlank() && patientId.guid.isBlank() -> {
                // With neither half given there is nothing to search for.
                null
            }
            // id is empty
            patientId.id.isBlank() -> {
                // For example, a blank id with guid g1 and a stored row with id 42 yields
                // Identifier(id = 42, guid = g1); more than one matching row makes
                // executeAsOneOrNull throw.
                val entry = database.patientGlanceQueries.findByIdOrGuid(
                    id = "", guid = patientId.guid
                ).executeAsOneOrNull()

                entry?.id?.let {
                    Identifier(id = it, guid = patientId.guid)
                } ?: patientId
            }
            // guid is empty
            patientId.guid.isBlank() -> {
                // Mirrors the branch above: the stored patientGuid fills the missing guid and the
                // given id is kept.
                val entry = database.patientGlanceQueries.findByIdOrGuid(
                    id = patientId.id, guid = ""
                ).executeAsOneOrNull()

                entry?.patientGuid?.let {
                    Identifier(id = patientId.id, guid = it)
                } ?: patientId
            }
            else -> {
                // Both halves present: returned without a database check.
                patientId
            }
        }
    }
}
