/*
 * Keeps a local database of content items in step with a server, and exposes them to the UI as
 * grouped, filterable lists. fetchContents has the subclass download DTOs, which are converted
 * both into stored rows and into attachments and persisted. The UI flows read back from the
 * database through a subclass-supplied filter, then combine with attachments and clinic time
 * tables into groupings. Read and archive actions resolve the id of a grouped item and go through
 * contentDataHelper, each action type guarded by its own loading flow. The archived-section toggle
 * and the unread filter are local state flows combined with database state.
 */
package it.alriro.viewmodel

import co.touchlab.kermit.Logger

import it.alriro.database.ClinicTimeTable
import it.alriro.database.FilterableContent
import it.alriro.db.Attachment
import it.alriro.networking.HttpResult
import it.alriro.networking.service.ContentHttpService
import it.alriro.repository.AuxiliaryRepository
import it.alriro.repository.ContentRepository
import it.alriro.transformations.AuxiliaryTransformations
import it.alriro.ui.UiArchivedContentToggleStatus
import it.alriro.ui.UiContent
import it.alriro.ui.UiContentGrouping
import it.alriro.ui.UiGenericContent
import it.alriro.ui.UiLoading
import it.alriro.ui.UiPrescriptionResponse
import it.alriro.ui.UiUnreadContentFilterStatus
import it.alriro.ui.increase
import it.alriro.ui.loadingFlow
import it.alriro.ui.restart
import it.alriro.utils.ResourceResolver
import it.alriro.utils.genericErrorMessage
import it.alriro.utils.injectLogger
import it.alriro.viewmodel.support.BaseContentDataHelper
import it.alriro.viewmodel.support.NotificationBadgeDelegate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.Json

import org.koin.core.component.inject

/**
 * Subclasses supply the database filter and query, the grouping into UI models, the download, the
 * conversion of the same downloaded DTO list into rows and attachments, and the archived-contents
 * query.
 */
abstract class FilterableContentListViewModel<Dto, Dbo>(
    tag: String,
    protected val contentRepository: ContentRepository,
    internal val contentHttpService: ContentHttpService,
    protected val auxiliaryRepository: AuxiliaryRepository,
    private val contentDataHelper: BaseContentDataHelper,
    private val auxiliaryTransformations: AuxiliaryTransformations,
) : IFilterableContentListViewModel, ViewModel() {
    protected val log: Logger by injectLogger(tag)

    protected val resourceResolver: ResourceResolver by inject()

    protected val timeZone: TimeZone by inject()

    protected val jsonHandler: Json by inject()

    protected val notificationBadgeDelegate: NotificationBadgeDelegate by inject()

    /**
     * fetchContents returns early while this reports loading; it is restarted when a fetch begins
     * and increased in finally, so the state advances whether the download succeeds, fails or
     * throws.
     */
    private val isLoadingContentsFlow: MutableStateFlow<UiLoading> = loadingFlow()
    override val isLoadingContents: StateFlow<UiLoading> = isLoadingContentsFlow.asStateFlow()

    private val isChangingContentArchiveStateFlow = loadingFlow()
    override val isChangingContentArchiveState = isChangingContentArchiveStateFlow.asStateFlow()

    private val isChangingContentReadStateFlow = loadingFlow()
    override val isChangingContentReadState = isChangingContentReadStateFlow.asStateFlow()

    /**
     * Lazy, because the abstract query must not be called during base-class construction, before
     * the subclass's own fields are initialised.
     */
    private val hasArchivedContents: Flow<Boolean> by lazy {
        hasArchivedContentsFromDb()
    }

    private val archivedContentToggleStatusFlow = MutableStateFlow(false)
    override val archivedContentToggleStatus by lazy {
        archivedContentToggleStatusFlow.combine(
            hasArchivedContents
        ) { isOpen, hasArchivedContents ->
            when {
                // Open with archived items gives OPEN, closed with archived items gives CLOSED,
                // and open with none left gives HIDDEN.
                isOpen && hasArchivedContents -> UiArchivedContentToggleStatus.OPEN
                hasArchivedContents -> UiArchivedContentToggleStatus.CLOSED
                else -> UiArchivedContentToggleStatus.HIDDEN
            }
        }
    }

    /**
     * Protected, so subclasses can read or flip the unread filter; this class only toggles it and
     * turns it into a status.
     */
    protected val isShowingUnreadContentsFlow: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * flatMapLatest cancels the previous database query whenever the filter emits, so the list
     * always matches the latest filter.
     */
    private val genericContentsFlow: Flow<List<FilterableContent>> by lazy {
        lazyContentDbFilter.value
            .flatMapLatest {
                getContentsFromDb(it)
            }
    }

    private val attachmentsFlow by lazy {
        getAttachmentsFromDb()
    }

    /**
     * Not lazy, because it uses only constructor parameters; a missing clinic config passes a null
     * blob to the unpacker.
     */
    private val clinicTimeTableFlow = auxiliaryRepository.getClinicConfigFromDb().map {
        auxiliaryTransformations.unpackBlobbedTimeTables(
            clinicTimeTablesBlobbed = it?.clinicTimeTablesBlobbed
        )
    }

    /**
     * combine waits until each of the three flows has emitted once, then regroups on any change to
     * contents, attachments or time tables.
     */
    override val genericContents: Flow<List<UiContentGrouping>> by lazy {
        combine(
            genericContentsFlow,
            attachmentsFlow,
            clinicTimeTableFlow
        ) { contents, attachments, clinicTimeTables ->
            filterableToGroupedUi(contents, attachments, clinicTimeTables)
        }
    }

    /**
     * Disabled while the filter is off; otherwise it counts unread items across all groups by
     * their grouped read state, e.g. groups with 3 and 1 unread items give Enabled(4).
     */
    override val unreadContentsFilterStatus by lazy {
        isShowingUnreadContentsFlow.combine(
            genericContents
        ) { isShowingUnreadContents, contents ->
            if (isShowingUnreadContents.not())
                return@combine UiUnreadContentFilterStatus.Disabled
            else {
                val totalNotRead = contents.sumOf { contentGroup ->
                    contentGroup.contents.count {
                        it.getGroupedReadState().not()
                    }
                }
                return@combine UiUnreadContentFilterStatus.Enabled(totalNotRead)
            }
        }
    }

    /**
     * Wrapped in Lazy so a subclass can define it in its own body, and the base class reads it
     * only when genericContentsFlow is first used.
     */
    protected abstract val lazyContentDbFilter: Lazy<Flow<ContentRepository.ContentDbFilter>>

    protected abstract fun getContentsFromDb(filter: ContentRepository.ContentDbFilter): Flow<List<FilterableContent>>

    protected abstract fun filterableToGroupedUi(
        dboList: List<FilterableContent>,
        attachments: List<Attachment>,
        clinicTimeTable: List<ClinicTimeTable>
    ): List<UiContentGrouping>

    protected abstract fun dtoToDbo(dtoList: List<Dto>): List<Dbo>

    protected abstract fun attachmentDtoToDbo(dtoList: List<Dto>): List<Attachment>

    protected abstract fun hasArchivedContentsFromDb(): Flow<Boolean>

    override fun fetch() {
        fetchContents()
    }

    override fun fetchContents() {
        // A call made while a fetch is in progress is dropped, not queued.
        if (isLoadingContents.value.isLoading)
            return

        isLoadingContentsFlow.restart()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The block runs only when getOrFlowError returns non-null; rows go in first, and
                // the archived-visibility check comes last so it reads the database after the new
                // contents are stored.
                downloadContents().getOrFlowError(networkErrorFlow)?.let { contents ->
                    persistDownloadedContents(dtoToDbo(contents))
                    notificationBadgeDelegate.refreshNotificationCount()
                    persistDownloadedAttachments(attachmentDtoToDbo(contents))
                    refreshArchivedContentsVisibility()
                }
            } catch (ex: Exception) {
                // Errors are logged and swallowed, falling back to a generic message when the
                // exception has none.
                log.e(ex) { ex.message ?: genericErrorMessage() }
            } finally {
                isLoadingContentsFlow.increase()
            }
        }
    }

    internal abstract suspend fun downloadContents(): HttpResult<List<Dto>>

    protected abstract fun persistDownloadedContents(contents: List<Dbo>)

    private fun getAttachmentsFromDb() =
        contentRepository.getAttachmentsFromDb()

    private fun persistDownloadedAttachments(attachments: List<Attachment>) {
        contentRepository.persistAttachments(attachments)
    }

    override fun toggleReadContentStatus(content: UiContent) {
        setContentReadState(content.getIdForActions(), !content.getGroupedReadState())
    }

    override fun markContentAsRead(contentId: String) {
        setContentReadState(
            contentId = contentId,
            isRead = true
        )
    }

    override fun markContentAsUnread(contentId: String) {
        setContentReadState(
            contentId = contentId,
            isRead = false
        )
    }

    // Grouped contents are acted upon through their appointment or request id
    private fun UiContent.getIdForActions(): String {
        // A generic item with an appointment acts on the appointment id; a prescription acts on
        // its request's id if the request has a response, else on requestId, and falls back to its
        // own id.
        return when (this) {
            is UiGenericContent ->
                appointmentInfo?.appointmentId ?: id

            is UiPrescriptionResponse ->
                requestInfo?.takeIf { it.hasResponse }?.id ?: requestInfo?.requestId ?: id

            else -> id
        }
    }

    /**
     * Appointment or request read flags take precedence over the item's own flag, so a grouped row
     * reads as unread when its appointment or request does.
     */
    internal fun UiContent.getGroupedReadState(): Boolean {
        return when (this) {
            is UiGenericContent -> appointmentInfo?.isRead ?: isRead

            is UiPrescriptionResponse ->
                requestInfo?.let { requestInfo ->
                    (requestInfo.takeIf { it.hasResponse } ?: requestInfo).isRead
                } ?: isRead

            else -> isRead
        }
    }

    /**
     * Only generic items with an appointment take the appointment's archive flag; every other type
     * uses its own.
     */
    private fun UiContent.getGroupedArchiveState(): Boolean {
        return when (this) {
            is UiGenericContent -> appointmentInfo?.isArchived ?: isArchived
            else -> isArchived
        }
    }

    /**
     * The guard is checked inside the IO coroutine and is shared by all contents, so a second
     * read-state change started while one runs is dropped.
     */
    private fun setContentReadState(contentId: String, isRead: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            if (isChangingContentReadState.value.isLoading)
                return@launch

            isChangingContentReadStateFlow.restart()

            try {
                // Any network failure is handed to networkErrorFlow by the helper; exceptions that
                // escape are logged below.
                contentDataHelper.markAsRead(
                    networkErrorFlow = networkErrorFlow,
                    contentId = contentId,
                    isRead = isRead
                )
            } catch (ex: Exception) {
                log.e(ex) { ex.message ?: genericErrorMessage() }
            } finally {
                isChangingContentReadStateFlow.increase()
            }
        }
    }

    override fun toggleArchiveContentStatus(content: UiContent) {
        // The toggle uses the grouped id and the inverse of the grouped archive flag, matching
        // what the grouped row displays.
        setContentArchivedState(content.getIdForActions(), !content.getGroupedArchiveState())
    }

    override fun archiveContent(contentId: String) {
        setContentArchivedState(
            contentId = contentId,
            isArchived = true
        )
    }

    override fun unarchiveContent(contentId: String) {
        setContentArchivedState(
            contentId = contentId,
            isArchived = false
        )
    }

    private fun setContentArchivedState(contentId: String, isArchived: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // Same drop-while-busy rule as the read state, with a separate guard, so a read change
            // and an archive change can run at once.
            if (isChangingContentArchiveState.value.isLoading)
                return@launch

            isChangingContentArchiveStateFlow.restart()

            try {
                contentDataHelper.markAsArchived(
                    networkErrorFlow = networkErrorFlow,
                    contentId = contentId,
                    isArchived = isArchived
                )?.run {
                    refreshArchivedContentsVisibility()
                }
            } catch (ex: Exception) {
                log.e(ex) { ex.message ?: genericErrorMessage() }
            } finally {
                isChangingContentArchiveStateFlow.increase()
            }
        }
    }

    // Closes the archived section once no archived content is left
    private suspend fun refreshArchivedContentsVisibility() {
        // Takes the first database value; if it is not true (false or no emission) while the
        // section is open, the flag is reset, so the toggle reads HIDDEN rather than staying OPEN
        // once items are archived again.
        if (hasArchivedContentsFromDb().firstOrNull() != true && archivedContentToggleStatusFlow.value)
            archivedContentToggleStatusFlow.update { false }
    }

    override fun toggleArchivedContentsVisibility() {
        // Flips the open flag alone; whether the section appears still depends on there being
        // archived contents.
        archivedContentToggleStatusFlow.update { !it }
    }

    override fun toggleUnreadFilter() {
        // Flipping this recomputes unreadContentsFilterStatus.
        isShowingUnreadContentsFlow.update { !it }
    }
}
