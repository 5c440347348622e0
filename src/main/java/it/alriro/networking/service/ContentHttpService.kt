package it.alriro.networking.service

import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.ContentDto

open class ContentHttpService : BaseHttpService() {

    suspend fun getContent(
        endpoint: String,
        withAuthType: AuthType = AuthType.Basic,
        method: HttpMethod = HttpMethod.Get,
        queryParams: Map<String, String>? = null,
        requestBody: Any? = null,
        additionalHeaders: Map<String, String>? = null,
    ): HttpResult<ContentDto> {
        return try {
            val response = httpClient.request {
                url(endpoint)
                this.method = method
                queryParams?.let {
                    it.forEach { (k, v) -> parameter(k, v) }
                }
                requestBody?.let {
                    setBody(it)
                }

                additionalHeaders?.let {
                    it.forEach { (k, v) -> headers.append(k, v) }
                }
                withAuthType(withAuthType)
            }
            // Only 200..299 counts as success; e.g. 204 is accepted, 300 is not.
            val result = if (response.status.value < HttpStatusCode.MultipleChoices.value &&
                response.status.value >= HttpStatusCode.OK.value
            ) {
                // ContentDto is a concrete class, so this comparison is false and the body is
                // always decoded as ContentDto.
                if (ContentDto::class == Unit::class) {
                    HttpResult.Success(Unit as ContentDto)
                } else {
                    HttpResult.Success(response.body<ContentDto>())
                }
            } else if (response.status.value == HttpStatusCode.Unauthorized.value) {
                // A 401 on a Bearer call drops the stored access token so the next call must
                // obtain a new one; Basic calls keep their credentials and surface the server's
                // body instead.
                if (withAuthType is AuthType.Bearer) {
                    invalidateAccessToken()
                    HttpResult.Error.ClientError(
                        url = endpoint,
                        statusCode = response.status.value,
                        errorMessage = Strings.session_expired
                    )
                } else {
                    HttpResult.Error.ClientError(
                        url = endpoint,
                        statusCode = response.status.value,
                        errorMessage = "${response.bodyAsText()} (${response.status.value})"
                    )
                }
            } else if (response.status.value == HttpStatusCode.Forbidden.value) {
                // 403 is answered before the generic 4xx branch so it yields a Failure with a
                // fixed message rather than a ClientError carrying the response body.
                HttpResult.Error.Failure(url = endpoint, message = Strings.error_connection_forbidden)
            } else if (response.status.value < HttpStatusCode.InternalServerError.value && response.status.value >= HttpStatusCode.BadRequest.value) {
                HttpResult.Error.ClientError(
                    url = endpoint,
                    statusCode = response.status.value,
                    errorMessage = "${response.bodyAsText()} (${response.status.value})"
                )
            } else {
                // Everything not matched above lands here, including 5xx and also 1xx and 3xx
                // statuses.
                HttpResult.Error.ServerError(
                    url = endpoint,
                    errorMessage = "${response.bodyAsText()} (${response.status.value})"
                )
            }
            result

        } catch (e: Throwable) {
            // Missing connectivity gets a user-facing message and is not logged; other exceptions
            // are logged with the endpoint.
            if (e.isMissingInternetConnectionError()) {
                HttpResult.Error.Failure(
                    url = endpoint,
                    error = e,
                    message = Strings.missing_internet_connection
                )
            } else {
                log.e(e) { "Exception while calling $endpoint" }
                HttpResult.Error.Failure(url = endpoint, error = e)
            }
        }
    }
}
