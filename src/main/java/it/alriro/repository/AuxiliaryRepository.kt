/*
 * Keeps practitioner, clinic and FAQ data in the local database. It also exposes access-code,
 * security-question and biometric settings by forwarding them to SecuritySettings. Config and FAQ
 * reads are Flows that re-query on the IO dispatcher when their tables change. Storing
 * practitioner or clinic config requires a logged user who already has a practitioner attached.
 * Without one, it throws IllegalStateException before writing anything. FAQ writes reconcile the
 * stored list against the incoming one by title.
 */
package it.alriro.repository

import it.alriro.Database
import it.alriro.db.ClinicConfigs
import it.alriro.db.FaqEntry
import it.alriro.db.PractitionerConfigs
import it.alriro.networking.dto.ClinicDataDto
import it.alriro.networking.dto.ClinicTimeTableDto
import it.alriro.networking.dto.PractitionerConfigurationDto
import it.alriro.ui.UiSearchResultPediatrician
import it.alriro.viewmodel.support.SecuritySettings
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class AuxiliaryRepository(
    private val database: Database,
    private val jsonHandler: Json,
    private val securitySettings: SecuritySettings
) {
    /**
     * This forwards the settings Flow unchanged, with no database involved.
     */
    fun isAccessCodeEnabledFlow(): Flow<Boolean> = securitySettings.isAccessCodeEnabledFlow

    fun getPractitionerConfigFromDb(): Flow<PractitionerConfigs?> {
        return database.practitionerConfigsQueries.selectFirst().asFlow().mapToOneOrNull(Dispatchers.IO)
    }

    fun getClinicConfigFromDb(): Flow<ClinicConfigs?> {
        return database.clinicConfigsQueries.selectFirst().asFlow().mapToOneOrNull(Dispatchers.IO)
    }

    fun getFaqListFromDb(): Flow<List<FaqEntry>> =
        database.faqEntryQueries.selectAll().asFlow().mapToList(Dispatchers.IO)

    /**
     * The row is keyed by the logged user's practitionerId, not by any id in the DTO. The DTO's
     * avatar field is stored as avatarUrl.
     */
    fun persistPractitioner(practitionerDto: PractitionerConfigurationDto) {
        val loggedUser = database.userQueries.loggedUser().executeAsOneOrNull()
            ?: throw IllegalStateException("No user logged in")
        val practitionerId = loggedUser.practitionerId ?: throw IllegalStateException("No practitioner attached to user")
        database.practitionerConfigsQueries.insert(
            PractitionerConfigs(
                practitionerId = practitionerId,
                practitionerLabel = practitionerDto.practitionerLabel,
                practitionerTitle = practitionerDto.practitionerTitle,
                practitionerName = practitionerDto.practitionerName,
                practitionerSurname = practitionerDto.practitionerSurname,
                retiring = practitionerDto.retiring,
                avatarUrl = practitionerDto.avatar,
                isSummaryEnabled = practitionerDto.isSummaryEnabled,
                isPrescriptionsEnabled = practitionerDto.isPrescriptionsEnabled,
                isDocumentsEnabled = practitionerDto.isDocumentsEnabled,
                isAppointmentsEnabled = practitionerDto.isAppointmentsEnabled,
                isChatEnabled = practitionerDto.isChatEnabled,
            )
        )
    }

    /**
     * Unlike persistPractitioner, this needs no logged user. It fills only id, name, surname and
     * title, taken from a search result.
     */
    fun persistTemporaryPractitionerFromSearch(practitioner: UiSearchResultPediatrician) {
        database.practitionerConfigsQueries.insertTemporaryPractitioner(
            id = practitioner.id,
            surname = practitioner.surname,
            name = practitioner.name,
            title = practitioner.title,
        )
    }

    /**
     * The clinic id is the user's practitionerId, and the row also records the user's id. Time
     * tables are stored as one JSON string, encoded as a list of ClinicTimeTableDto with the
     * injected Json instance. Reading them back needs the same serializer.
     */
    fun persistClinic(clinicDataDto: ClinicDataDto) {
        val loggedUser = database.userQueries.loggedUser().executeAsOneOrNull()
            ?: throw IllegalStateException("No user logged in")
        val practitionerId = loggedUser.practitionerId ?: throw IllegalStateException("No practitioner attached to user")
        database.clinicConfigsQueries.insert(
            ClinicConfigs(
                id = practitionerId,
                clinicAddress = clinicDataDto.clinicAddress,
                clinicTown = clinicDataDto.clinicTown,
                clinicProvince = clinicDataDto.clinicProvince,
                clinicPhone = clinicDataDto.clinicPhone,
                clinicEmail = clinicDataDto.clinicEmail,
                clinicTimeTablesBlobbed = jsonHandler.encodeToString(
                    ListSerializer(ClinicTimeTableDto.serializer()),
                    clinicDataDto.clinicTimeTables
                ),
                userId = loggedUser.id
            )
        )
    }

    /**
     * This diffs by title inside one transaction. Suppose stored titles are A, B and C, and the
     * incoming list has A unchanged, B changed and D new. Then A gets no write, B and D get
     * insertOrReplace, and C is deleted. Each matched stored entry is removed from the working
     * copy, so whatever is left at the end is missing from the incoming list.
     */
    fun persistFaqList(faqEntries: List<FaqEntry>) {
        database.transaction {
            // clean up old (possibly stale) entries
            val faqEntriesFromDb = database.faqEntryQueries.selectAll().executeAsList().toMutableList()
            faqEntries.forEach { faqEntry ->
                val index = faqEntriesFromDb.indexOfFirst { it.title == faqEntry.title }
                if (index >= 0) {
                    // This equality check skips the write when the stored row already matches
                    // field for field.
                    if (faqEntriesFromDb[index] != faqEntry) {
                        database.faqEntryQueries.insertOrReplace(faqEntry)
                    }
                    // Removing the match keeps it out of the deletions below. It also means a
                    // second incoming entry with the same title cannot match that stored row
                    // again.
                    faqEntriesFromDb.removeAt(index)
                } else {
                    database.faqEntryQueries.insertOrReplace(faqEntry)
                }
            }
            // The remaining entries were not in the incoming list, so they are deleted by title.
            faqEntriesFromDb.forEach {
                database.faqEntryQueries.deleteByTitle(it.title)
            }
        }
    }

    /**
     * These properties hold no state of their own. Every get and set goes straight to
     * securitySettings.
     */
    val isAccessCodeEnabled: Boolean
        get() {
            return securitySettings.isAccessCodeEnabled
        }

    var accessCode: String?
        get() {
            return securitySettings.accessCode
        }
        set(value) {
            securitySettings.accessCode = value
        }

    var securityQuestion: String?
        get() {
            return securitySettings.securityQuestion
        }
        set(value) {
            securitySettings.securityQuestion = value
        }

    var securityResponse: String?
        get() {
            return securitySettings.securityResponse
        }
        set(value) {
            securitySettings.securityResponse = value
        }

    var isBiometricEnabled: Boolean
        get() {
            return securitySettings.isBiometricEnabled
        }
        set(value) {
            securitySettings.isBiometricEnabled = value
        }

}
