/*
 * Downloads a patient's prescription requests and general patient contents, stores them locally,
 * and exposes filtered, grouped lists of them for display. The class supplies the
 * prescription-specific download, conversion, persistence and query steps to
 * FilterableContentListViewModel, which runs the shared fetch and filter pipeline. Calling fetch
 * starts the inherited prescription download and then a second download of the patient's contents
 * on the IO dispatcher, with its own loading state. Every query and download is scoped by
 * patientId, which is resolved once at construction.
 */
package it.alriro.viewmodel

import it.alriro.database.ClinicTimeTable
import it.alriro.database.FilterableContent
import it.alriro.database.Identifier
import it.alriro.db.Attachment
import it.alriro.db.Content
import it.alriro.db.PrescriptionRequest
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.ContentDto
import it.alriro.networking.dto.RequestedPrescriptionDto
import it.alriro.networking.service.ContentHttpService
import it.alriro.networking.service.PatientHttpService
import it.alriro.networking.service.PrescriptionHttpService
import it.alriro.repository.AuxiliaryRepository
import it.alriro.repository.ContentRepository
import it.alriro.repository.PatientRepository
import it.alriro.repository.PrescriptionRepository
import it.alriro.transformations.AuxiliaryTransformations
import it.alriro.transformations.ContentTransformations
import it.alriro.transformations.RequestTransformations
import it.alriro.ui.UiArchivedContentToggleStatus
import it.alriro.ui.increase
import it.alriro.ui.loadingFlow
import it.alriro.ui.restart
import it.alriro.utils.genericErrorMessage
import it.alriro.viewmodel.support.PatientContentDataHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class PatientPrescriptionViewModel(
    partialPatientId: Identifier,
    patientRepository: PatientRepository,
    private val patientHttpService: PatientHttpService,
    contentRepository: ContentRepository,
    contentHttpService: ContentHttpService,
    private val prescriptionRepository: PrescriptionRepository,
    private val prescriptionHttpService: PrescriptionHttpService,
    auxiliaryRepository: AuxiliaryRepository,
    patientContentDataHelper: PatientContentDataHelper,
    auxiliaryTransformations: AuxiliaryTransformations,
    private val requestTransformations: RequestTransformations,
    val contentTransformations: ContentTransformations,
) : FilterableContentListViewModel<RequestedPrescriptionDto, PrescriptionRequest>(
    contentRepository = contentRepository,
    contentHttpService = contentHttpService,

    tag = "PatientPrescriptionVM",

    auxiliaryRepository = auxiliaryRepository,
    contentDataHelper = patientContentDataHelper,
    auxiliaryTransformations = auxiliaryTransformations,
) {

    /**
     * requireNotNull throws IllegalArgumentException when the repository cannot resolve the
     * partial identifier, so the view model is never built without a full patient id.
     */
    val patientId: Identifier = requireNotNull(patientRepository.getFullPatientIdentifier(partialPatientId))

    /**
     * Tracks only the user-contents download started by fetchUserContents, not the inherited
     * prescription load.
     */
    private val isLoadingUserContentsFlow = loadingFlow()
    val isLoadingUserContents = isLoadingUserContentsFlow.asStateFlow()

    override val lazyContentDbFilter: Lazy<Flow<ContentRepository.ContentDbFilter>> =
        lazy {
            // Builds a new filter whenever the archive toggle or the unread switch changes. For
            // example, OPEN with unread shown gives archived = true and read = Unread. The patient
            // id is added later in getContentsFromDb.
            combine(
                archivedContentToggleStatus,
                isShowingUnreadContentsFlow
            ) { status, isShowingUnread ->
                ContentRepository.ContentDbFilter(
                    archived = status == UiArchivedContentToggleStatus.OPEN,
                    read =
                        if (isShowingUnread) ContentRepository.ContentDbFilter.ReadFilter.Unread
                        else ContentRepository.ContentDbFilter.ReadFilter.All
                )
            }
        }

    override suspend fun downloadContents(): HttpResult<List<RequestedPrescriptionDto>> {
        return prescriptionHttpService.getPrescriptionRequests(patientId)
    }

    override fun dtoToDbo(dtoList: List<RequestedPrescriptionDto>): List<PrescriptionRequest> {
        return requestTransformations.dtoToDbo(dtoList)
    }

    /**
     * Prescription requests carry no attachments here, so the list is always empty.
     */
    override fun attachmentDtoToDbo(dtoList: List<RequestedPrescriptionDto>): List<Attachment> {
        return listOf()
    }

    override fun persistDownloadedContents(contents: List<PrescriptionRequest>) {
        prescriptionRepository.persistRequests(contents)
    }

    override fun getContentsFromDb(filter: ContentRepository.ContentDbFilter): Flow<List<FilterableContent>> {
        // Copies the incoming filter with this patient's id, so the query is limited to this
        // patient whatever the shared filter holds.
        return prescriptionRepository
            .getPrescriptionRequestsFromDb(filter.copy(patientId = patientId))
            .map { contentTransformations.prescriptionDboToFilterableDbo(it) }
    }

    override fun filterableToGroupedUi(
        dboList: List<FilterableContent>,
        attachments: List<Attachment>,
        clinicTimeTable: List<ClinicTimeTable>
    ) = contentTransformations.dboToGroupedUi(dboList, attachments, clinicTimeTable)

    override fun hasArchivedContentsFromDb(): Flow<Boolean> {
        return prescriptionRepository.hasArchivedPrescriptionRequestsFromDb(patientId)
    }

    override fun fetch() {
        // The inherited fetch runs first, then the user-contents download is launched in its own
        // coroutine, so neither waits for the other to finish.
        super.fetch()
        fetchUserContents()
    }

    private fun fetchUserContents() {
        // Ignores repeated calls while a user-contents download is still running, so no duplicate
        // requests are made.
        if (isLoadingUserContents.value.isLoading) return
        isLoadingUserContentsFlow.restart()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A null from getOrFlowError stops the safe-call chain, so nothing is converted or
                // persisted when the request yields no data.
                downloadUserContents()
                    .getOrFlowError(networkErrorFlow)
                    ?.let { contentTransformations.dtoToDbo(it) }
                    ?.also { persistDownloadedUserContents(it) }
            } catch (e: Exception) {
                // Failures are logged and not rethrown. When the exception has no message, the
                // generic error text is logged instead.
                val errorMessage = e.message ?: genericErrorMessage()
                log.e(errorMessage, e)
            } finally {
                // Sits in finally so the loading state moves on after both success and failure.
                // Otherwise the guard above could keep blocking later fetches.
                isLoadingUserContentsFlow.increase()
            }
        }
    }

    private suspend fun downloadUserContents(): HttpResult<List<ContentDto>> {
        return patientHttpService.getPatientContents(patientId)
    }

    private fun persistDownloadedUserContents(contents: List<Content>) {
        contentRepository.persistContents(contents)
        // The notification count is refreshed after new contents are stored, so it reflects what
        // was just persisted.
        notificationBadgeDelegate.refreshNotificationCount()
    }
}
