/*
 * Resolves single pieces of content from the local database or by downloading them over HTTP,
 * using repositories and services inherited from BaseContentDataHelper. getOrFetchContent checks
 * the stored row first and downloads only when none exists or a refresh is forced. A download is
 * converted to a database object, persisted with its attachments, and reduced to its read and
 * archived flags. getContentFromDb builds a UI model from stored data alone, combining the content
 * row, its attachments and the clinic timetables unpacked from the clinic configuration.
 */
package it.alriro.viewmodel.support

import it.alriro.networking.HttpResult
import it.alriro.networking.service.ContentHttpService
import it.alriro.networking.service.PatientHttpService
import it.alriro.repository.AuxiliaryRepository
import it.alriro.repository.ContentRepository
import it.alriro.repository.PatientRepository
import it.alriro.transformations.AuxiliaryTransformations
import it.alriro.transformations.ContentTransformations
import it.alriro.ui.UiContent
import it.alriro.utils.ResourceResolver
import it.alriro.utils.takeIfNotBlank
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.Json

class ContentDataHelper(
    contentRepository: ContentRepository,
    contentHttpService: ContentHttpService,
    patientRepository: PatientRepository,
    patientHttpService: PatientHttpService,
    auxiliaryRepository: AuxiliaryRepository,
    jsonHandler: Json,
    notificationBadgeDelegate: NotificationBadgeDelegate,
    private val contentTransformations: ContentTransformations,
    private val auxiliaryTransformations: AuxiliaryTransformations
) : BaseContentDataHelper(
    contentRepository = contentRepository,
    contentHttpService = contentHttpService,
    patientRepository = patientRepository,
    patientHttpService = patientHttpService,
    auxiliaryRepository = auxiliaryRepository,
    jsonHandler = jsonHandler,
    notificationBadgeDelegate = notificationBadgeDelegate
) {

    internal override suspend fun getOrFetchContent(
        networkErrorFlow: MutableSharedFlow<HttpResult.Error<*>>,
        contentIdentifier: ContentIdentifier,
        forceFetch: Boolean
    ): SimpleContentInfo? {
        val id = contentIdentifier.id
        val dbContent = contentRepository.getContentByIdFromDb(id).firstOrNull()
        // A missing row or forceFetch triggers a download; otherwise the stored read and archived
        // flags are returned without any network call.
        return if (dbContent == null || forceFetch) {
            val result = downloadContent(id)
            // A null here makes the whole method return null with nothing persisted.
            val downloadedContent = result.getOrFlowError(networkErrorFlow)
            downloadedContent?.run {
                // If conversion yields null the result is null, yet the following also block still
                // runs, so attachments from the response are persisted whether or not the content
                // row was.
                contentTransformations.dtoToDbo(this)?.run {
                    persistDownloadedContent(this)
                    SimpleContentInfo(id, this.read, this.archived)
                }.also {
                    persistDownloadedAttachments(contentTransformations.attachmentDtoToDbo(this))
                }
            }
        } else SimpleContentInfo(id, dbContent.read, dbContent.archived)
    }

    suspend fun getContentFromDb(
        contentId: String?,
        @Suppress("UNUSED_PARAMETER") timeZone: TimeZone,
        @Suppress("UNUSED_PARAMETER") resourceResolver: ResourceResolver
    ): UiContent? {
        // A null or blank id returns null before any database read.
        return if (contentId == null) null
        else contentId.takeIfNotBlank()?.let { nonBlankContentId ->
            val content = contentRepository.getContentByIdFromDb(nonBlankContentId).firstOrNull()
            val attachments = contentRepository.getAttachmentsByContentIdFromDb(nonBlankContentId).firstOrNull() ?: emptyList()
            // A missing clinic config or missing attachments fall back to empty lists, so only a
            // missing content row makes the result null.
            val clinicTimeTables = auxiliaryRepository.getClinicConfigFromDb().firstOrNull()?.let {
                auxiliaryTransformations.unpackBlobbedTimeTables(it.clinicTimeTablesBlobbed)
            } ?: listOf()
            if (content != null)
                contentTransformations.userContentDboToUi(
                    dbo = content,
                    attachmentsDbo = attachments,
                    clinicTimeTable = clinicTimeTables
                )
            else null
        }
    }

    private suspend fun downloadContent(contentId: String) = contentHttpService.getContent(contentId)

}
