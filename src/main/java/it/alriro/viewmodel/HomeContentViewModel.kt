/*
 * Turns downloaded ContentDto items into Content rows and builds the grouped UI list from stored
 * rows by filling in the hooks of FilterableContentListViewModel, with each conversion delegated
 * to ContentTransformations. The database filter combines three inputs: the practitioner query a
 * subclass must supply, the archived-contents toggle and the unread-only toggle. The
 * archived-content check is driven by the same practitioner query. fetch first starts a separate
 * background load of the practitioner configuration, tracked by its own loading flow, and then
 * runs the inherited fetch.
 */
package it.alriro.viewmodel

import it.alriro.database.AttachmentDbo
import it.alriro.database.ClinicTimetableDbo
import it.alriro.database.FilterableContent
import it.alriro.db.Content
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.ContentDto
import it.alriro.networking.service.AuxiliaryHttpService
import it.alriro.networking.service.ContentHttpService
import it.alriro.repository.AuxiliaryRepository
import it.alriro.repository.ContentRepository
import it.alriro.transformations.AuxiliaryTransformations
import it.alriro.transformations.ContentTransformations
import it.alriro.ui.UiArchivedContentToggleStatus
import it.alriro.ui.UiContentGrouping
import it.alriro.ui.increase
import it.alriro.ui.loadingFlow
import it.alriro.ui.restart
import it.alriro.utils.genericErrorMessage
import it.alriro.viewmodel.support.ContentDataHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

abstract class HomeContentViewModel(
    tag: String,
    contentRepository: ContentRepository,
    contentHttpService: ContentHttpService,
    auxiliaryRepository: AuxiliaryRepository,
    private val auxiliaryHttpService: AuxiliaryHttpService,
    contentDataHelper: ContentDataHelper,
    auxiliaryTransformations: AuxiliaryTransformations,
    private val contentTransformations: ContentTransformations
) : FilterableContentListViewModel<ContentDto, Content>(
    tag, contentRepository, contentHttpService, auxiliaryRepository,
    contentDataHelper, auxiliaryTransformations
) {

    /**
     * Because the combine is built only on first access, practitionerDbFilter is read after the
     * subclass has initialized it. If it were read eagerly while this class initializes, it would
     * still be null at that point.
     */
    override val lazyContentDbFilter = lazy {
        // Emits a new filter whenever any source emits, once all three have emitted. For example,
        // toggle OPEN with the unread filter on gives archived = true and read = Unread, while any
        // other toggle status gives archived = false.
        combine(
            practitionerDbFilter,
            archivedContentToggleStatus,
            isShowingUnreadContentsFlow
        ) { practitionerDbFilter, archiveStatus, areUnreadContentsFiltered ->
            ContentRepository.ContentDbFilter(
                practitionerQuery = practitionerDbFilter,
                archived = (archiveStatus == UiArchivedContentToggleStatus.OPEN),
                read = if (areUnreadContentsFiltered) {
                    ContentRepository.ContentDbFilter.ReadFilter.Unread
                } else {
                    ContentRepository.ContentDbFilter.ReadFilter.All
                }
            )
        }
    }
    /**
     * Feeds both the content filter and hasArchivedContentsFromDb, so a change here re-queries
     * both.
     */
    abstract val practitionerDbFilter: Flow<ContentRepository.PractitionerQueryFilter>

    /**
     * Kept private and mutable so only fetchPediatricianInfo changes it, and the UI sees a
     * read-only StateFlow.
     */
    private val isLoadingPediatricianInfoFlow = loadingFlow()
    val isLoadingPediatricianInfo = isLoadingPediatricianInfoFlow.asStateFlow()

    override suspend fun downloadContents(): HttpResult<List<ContentDto>> = contentHttpService.getContents()

    override fun dtoToDbo(dtoList: List<ContentDto>): List<Content> = contentTransformations.dtoToDbo(dtoList)
    override fun attachmentDtoToDbo(dtoList: List<ContentDto>): List<AttachmentDbo> = contentTransformations.attachmentDtoToDbo(dtoList)

    /**
     * Rows are stored before the badge count is refreshed, so the count is computed after the new
     * contents are persisted.
     */
    override fun persistDownloadedContents(contents: List<Content>) {
        contentRepository.persistContents(contents)
        notificationBadgeDelegate.refreshNotificationCount()
    }

    /**
     * Each list the repository emits is converted again, so the result updates whenever the stored
     * rows change.
     */
    override fun getContentsFromDb(filter: ContentRepository.ContentDbFilter): Flow<List<FilterableContent>> {
        return contentRepository.getContentsFromDb(filter).map { list ->
            contentTransformations.loggedUserDboToFilterableDbo(list)
        }
    }

    override fun filterableToGroupedUi(
            dboList: List<FilterableContent>, attachments: List<AttachmentDbo>,
            clinicTimeTable: List<ClinicTimetableDbo>
    ): List<UiContentGrouping> {
        return contentTransformations.dboToGroupedUi(
           dboList, attachments, clinicTimeTable
        )
    }

    /**
     * transformLatest drops the repository subscription for the previous practitioner query as
     * soon as a new one arrives, so stale results are never mixed in.
     */
    override fun hasArchivedContentsFromDb(): Flow<Boolean> {
        return practitionerDbFilter.transformLatest {
            emitAll(contentRepository.hasArchivedContentsFromDb(it))
        }
    }

    /**
     * The practitioner request is only launched here, not awaited, so it runs alongside the
     * inherited fetch.
     */
    override fun fetch() {
        fetchPediatricianInfo()
        super.fetch()
    }

    private fun fetchPediatricianInfo() {
        // Returns early while a load is in progress, so repeated fetch calls don't start duplicate
        // requests.
        if (isLoadingPediatricianInfo.value.isLoading)
            return
        isLoadingPediatricianInfoFlow.restart()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Nothing is persisted when getOrFlowError yields null.
                auxiliaryHttpService.getPractitionerConfiguration()
                    .getOrFlowError(networkErrorFlow)?.let { auxiliaryRepository.persistPractitioner(it) }
            } catch (e: Exception) {
                // Failures are logged and swallowed, so the coroutine ends normally and fetch
                // callers never see the exception.
                log.e(e.message ?: genericErrorMessage(), throwable = e)
            } finally {
                // Runs after success, a null result or an exception alike, pairing every restart
                // with an increase so the guard above does not block later fetches.
                isLoadingPediatricianInfoFlow.increase()
            }
        }
    }

}
