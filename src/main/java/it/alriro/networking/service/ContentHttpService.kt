/*
 * Exposes the content and special-message endpoints as suspend calls that delegate to the get,
 * patch and downloadFile helpers inherited from BaseHttpService. Each method fills a path template
 * from the companion object through withPathParams, chooses an auth mode and returns the helper's
 * HttpResult, except downloadAttachment, which returns Unit. getAttachmentUrl yields an
 * AttachmentUrlDto, while downloadAttachment takes a remote URL and sends the request with no
 * auth.
 */
package it.alriro.networking.service

import io.ktor.client.HttpClient
import it.alriro.networking.HttpResult
import it.alriro.networking.TokenProvider
import it.alriro.networking.dto.AttachmentUrlDto
import it.alriro.networking.dto.ContentDto
import it.alriro.networking.dto.PatchContentStatusDto
import it.alriro.networking.dto.SpecialMessageDto
import kotlinx.io.files.Path

class ContentHttpService(
    httpClient: HttpClient,
    tokenProvider: TokenProvider
) : BaseHttpService("ContentHttpService", httpClient, tokenProvider) {

    /**
     * Placeholders are marked with a leading colon, and the keys each method passes to
     * withPathParams match these names, such as contentId, attachmentId and id.
     */
    companion object Endpoints {
        private const val USER_CONTENTS_URL = "/api/v1/contents"
        private const val USER_CONTENT_URL = "/api/v1/contents/:contentId"
        private const val GET_ATTACHMENT_URL = "/api/v1/contents/:contentId/attachment/:attachmentId/url"
        private const val GET_SPECIAL_MESSAGES_URL = "/api/v1/special_messages"
        private const val MARK_SPECIAL_MESSAGES_AS_READ_URL = "/api/v1/special_messages/:id/mark_as_read"
    }

    suspend fun getContent(contentId: String): HttpResult<ContentDto> {
        return get<ContentDto>(
            endpoint = Endpoints.USER_CONTENT_URL.withPathParams("contentId" to contentId),
            withAuthType = AuthType.Bearer.Default
        )
    }

    suspend fun getAttachmentUrl(contentId: String, attachmentId: String): HttpResult<AttachmentUrlDto> {
        return get<AttachmentUrlDto>(
            endpoint = Endpoints.GET_ATTACHMENT_URL.withPathParams("contentId" to contentId,
                "attachmentId" to attachmentId
            ),
            withAuthType = AuthType.Bearer.Default
        )
    }

    /**
     * Sent with AuthType.None, so no bearer token goes with this request; progress is forwarded to
     * notifyDownloadState as current and total values.
     */
    suspend fun downloadAttachment(
        remoteUrl: String,
        downloadPath: Path,
        notifyDownloadState: suspend (current: Long, total: Long) -> Unit
    ) {
        downloadFile(
            remoteUrl,
            downloadPath,
            AuthType.None,
            notifyDownloadState
        )
    }

    /**
     * Reuses the single-content path, taking the id from request.contentId and sending the whole
     * request object as the PATCH body.
     */
    suspend fun patchContentStatus(request: PatchContentStatusDto): HttpResult<Unit> {
        return patch<Unit>(
            endpoint = Endpoints.USER_CONTENT_URL.withPathParams("contentId" to request.contentId),
            withAuthType = AuthType.Bearer.Default,
            requestBody = request
        )
    }

    /**
     * The special message id fills the :id placeholder, and the PATCH is sent with a null body.
     */
    suspend fun markSpecialMessageAsRead(specialMessageId: String): HttpResult<Unit> {
        return patch<Unit>(
            endpoint = Endpoints.MARK_SPECIAL_MESSAGES_AS_READ_URL.withPathParams("id" to specialMessageId),
            withAuthType = AuthType.Bearer.Default,
            requestBody = null
        )
    }

    suspend fun getContents(): HttpResult<List<ContentDto>> {
        return get<List<ContentDto>>(
            endpoint = Endpoints.USER_CONTENTS_URL,
            withAuthType = AuthType.Bearer.Default
        )
    }

    suspend fun getSpecialMessages(): HttpResult<List<SpecialMessageDto>> {
        return get<List<SpecialMessageDto>>(
            endpoint = Endpoints.GET_SPECIAL_MESSAGES_URL,
            withAuthType = AuthType.Bearer.Default
        )
    }
}
