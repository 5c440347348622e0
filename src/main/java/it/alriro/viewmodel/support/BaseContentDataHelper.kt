/*
 * Abstract base for helpers that keep local content state in step with the server; subclasses
 * supply getOrFetchContent. The shared methods send a status change over HTTP and write it to the
 * local repository only when the call succeeds. Failures are emitted into the caller's
 * networkErrorFlow through getOrFlowError, and the method returns null instead of throwing. Read
 * changes and newly downloaded content also refresh the notification badge count.
 */
package it.alriro.viewmodel.support

import it.alriro.db.Attachment
import it.alriro.db.Content
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.PatchContentStatusDto
import it.alriro.networking.service.ContentHttpService
import it.alriro.networking.service.PatientHttpService
import it.alriro.repository.AuxiliaryRepository
import it.alriro.repository.ContentRepository
import it.alriro.repository.PatientRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.serialization.json.Json

abstract class BaseContentDataHelper(
    protected val contentRepository: ContentRepository,
    protected val contentHttpService: ContentHttpService,
    protected val patientRepository: PatientRepository,
    protected val patientHttpService: PatientHttpService,
    protected val auxiliaryRepository: AuxiliaryRepository,
    protected val jsonHandler: Json,
    private val notificationBadgeDelegate: NotificationBadgeDelegate,
) {

    /**
     * The single item is wrapped in a list for the repository, then the badge is refreshed so the
     * count includes it.
     */
    protected fun persistDownloadedContent(content: Content) {
        contentRepository.persistContents(listOf(content))
        notificationBadgeDelegate.refreshNotificationCount()
    }

    protected fun persistDownloadedAttachments(attachments: List<Attachment>) {
        contentRepository.persistAttachments(attachments)
    }

    /**
     * forceFetch defaults to false; returns null when no content info could be produced.
     */
    internal abstract suspend fun getOrFetchContent(
        networkErrorFlow: MutableSharedFlow<HttpResult.Error<*>>,
        contentIdentifier: ContentIdentifier,
        forceFetch: Boolean = false
    ): SimpleContentInfo?

    open suspend fun markAsRead(networkErrorFlow: MutableSharedFlow<HttpResult.Error<*>>, contentId: String, isRead: Boolean): Unit? {
        // archived stays null unless a content stored as archived is being marked unread; for
        // example isRead=false with stored archived=true sends read=false, archived=false to both
        // the server and the repository.
        var archived: Boolean? = null
        if (!isRead) {
            val content = contentRepository.getContentByIdFromDb(contentId).firstOrNull()
            if (content?.archived == true) {
                // if not read and archived -> force archived to false
                archived = false
            }
        }

        val dto = PatchContentStatusDto(contentId = contentId, read = isRead, archived = archived)
        val result = contentHttpService.patchContentStatus(dto)
        // A null result means the error was already emitted; local state is then left untouched.
        return if (result.getOrFlowError(networkErrorFlow) != null) {
            contentRepository.patchState(contentId, isRead, archived)
            notificationBadgeDelegate.refreshNotificationCount()
            Unit
        } else {
            null
        }
    }

    suspend fun markAsArchived(networkErrorFlow: MutableSharedFlow<HttpResult.Error<*>>, contentId: String, isArchived: Boolean): Unit? {
        val dto = PatchContentStatusDto(contentId = contentId, archived = isArchived)
        val result = contentHttpService.patchContentStatus(dto)
        // Unlike markAsRead, this does not refresh the badge count.
        return if (result.getOrFlowError(networkErrorFlow) != null) {
            contentRepository.patchState(contentId = contentId, archived = isArchived)
            Unit
        } else {
            null
        }
    }

    suspend fun updateNotificationsCount(
        networkErrorFlow: MutableSharedFlow<HttpResult.Error<*>>
    ) {
        // Glances are persisted only when the request succeeds.
        patientHttpService.getPatientGlances().getOrFlowError(networkErrorFlow)?.let {
            patientRepository.persistPatientGlances(it)
        }
    }
}
