/*
 * Supplies the patient-specific parts of a filterable content list by overriding hooks of
 * FilterableContentListViewModel. It resolves a full patient identifier and downloads that
 * patient's contents. ContentTransformations turns the downloaded DTOs into database rows and
 * turns stored rows into grouped UI items. Stored contents are read back filtered to this patient.
 * The database filter is rebuilt from the archived toggle and the unread switch, so a change to
 * either emits a new filter. Each fetch also starts a refresh of the patient glances.
 */
package it.alriro.viewmodel

import it.alriro.database.AttachmentDbo
import it.alriro.database.ClinicTimeTable
import it.alriro.database.FilterableContent
import it.alriro.database.Identifier
import it.alriro.db.Content
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.ContentDto
import it.alriro.networking.service.ContentHttpService
import it.alriro.networking.service.PatientHttpService
import it.alriro.repository.AuxiliaryRepository
import it.alriro.repository.ContentRepository
import it.alriro.repository.PatientRepository
import it.alriro.transformations.AuxiliaryTransformations
import it.alriro.transformations.ContentTransformations
import it.alriro.ui.UiArchivedContentToggleStatus
import it.alriro.ui.UiContentGrouping
import it.alriro.viewmodel.support.PatientContentDataHelper

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class PatientContentViewModel(
    partialPatientId: Identifier,
    private val patientRepository: PatientRepository,
    private val patientHttpService: PatientHttpService,
    contentRepository: ContentRepository,
    contentHttpService: ContentHttpService,
    auxiliaryRepository: AuxiliaryRepository,
    patientContentDataHelper: PatientContentDataHelper,
    auxiliaryTransformations: AuxiliaryTransformations,
    private val contentTransformations: ContentTransformations
) : FilterableContentListViewModel<ContentDto, Content>(
    "PatientContentVM",
    contentRepository,
    contentHttpService,
    auxiliaryRepository,
    patientContentDataHelper,
    auxiliaryTransformations
) {
    /**
     * requireNotNull throws IllegalArgumentException when the partial id cannot be resolved, so
     * construction fails rather than leaving a null patient id.
     */
    val patientId: Identifier =
        requireNotNull(patientRepository.getFullPatientIdentifier(partialPatientId))

    /**
     * Being lazy, the two source flows are read only on first access, not while the object is
     * built. Example: a toggle status of OPEN with unread on gives archived=true and read=Unread;
     * any other toggle status gives archived=false.
     */
    override val lazyContentDbFilter: Lazy<Flow<ContentRepository.ContentDbFilter>> = lazy {
        combine(
            archivedContentToggleStatus,
            isShowingUnreadContentsFlow
        ) { archivedStatus, showOnlyUnread ->
            ContentRepository.ContentDbFilter(
                archived = archivedStatus == UiArchivedContentToggleStatus.OPEN,
                read = if (showOnlyUnread) ContentRepository.ContentDbFilter.ReadFilter.Unread
                else ContentRepository.ContentDbFilter.ReadFilter.All
            )
        }
    }

    /**
     * fetchPatient only launches a coroutine, so fetch returns without waiting for the glances.
     */
    override fun fetch() {
        super.fetch()
        fetchPatient()
    }

    override suspend fun downloadContents(): HttpResult<List<ContentDto>> {
        return patientHttpService.getPatientContents(patientId)
    }

    override fun attachmentDtoToDbo(dtoList: List<ContentDto>): List<AttachmentDbo> {
        return contentTransformations.attachmentDtoToDbo(dtoList)
    }

    override fun dtoToDbo(dtoList: List<ContentDto>): List<Content> {
        return contentTransformations.dtoToDbo(dtoList)
    }

    /**
     * The badge count is refreshed after persisting, so it can reflect the newly stored contents.
     */
    override fun persistDownloadedContents(contents: List<Content>) {
        contentRepository.persistContents(contents)
        notificationBadgeDelegate.refreshNotificationCount()
    }

    override fun getContentsFromDb(filter: ContentRepository.ContentDbFilter): Flow<List<FilterableContent>> {
        // Any patientId already in the incoming filter is replaced with this view model's id
        // before querying.
        return contentRepository.getPatientContentsFromDb(filter.copy(patientId = patientId))
            .map { contentTransformations.patientDboToFilterableDbo(it) }
    }

    override fun filterableToGroupedUi(
        dboList: List<FilterableContent>,
        attachments: List<AttachmentDbo>,
        clinicTimeTable: List<ClinicTimeTable>
    ): List<UiContentGrouping> {
        return contentTransformations.dboToGroupedUi(dboList, attachments, clinicTimeTable)
    }

    /**
     * Scoped only by patientId, regardless of the archived and unread filters.
     */
    override fun hasArchivedContentsFromDb(): Flow<Boolean> {
        return contentRepository.hasArchivedPatientContentsFromDb(patientId)
    }

    private fun fetchPatient() {
        // getPatientGlances takes no patient id. Glances are persisted only when getOrFlowError,
        // given networkErrorFlow, returns non-null; otherwise nothing is written.
        viewModelScope.launch {
            patientHttpService.getPatientGlances()
                .getOrFlowError(networkErrorFlow)?.run {
                    patientRepository.persistPatientGlances(this)
                }
        }
    }
}
