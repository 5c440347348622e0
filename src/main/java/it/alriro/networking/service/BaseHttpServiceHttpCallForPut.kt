/*
 * Builds one request on the service's httpClient from the endpoint, method, query parameters,
 * body, extra headers and auth type, then turns the response status into an HttpResult. Statuses
 * are tested in order: 2xx first, then 401, then 403, then the rest of 4xx, and anything left over
 * becomes a ServerError. A 401 under Bearer auth also calls invalidateAccessToken. Thrown errors
 * go through isMissingInternetConnectionError to choose the failure message.
 */
package it.alriro.networking.service

import io.ktor.client.request.parameter
import io.ktor.util.InternalAPI
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import kotlin.coroutines.cancellation.CancellationException

/**
 * Sends a request with the given method and maps the HTTP status to an HttpResult; exceptions
 * other than cancellation never escape, they become Failure results.
 */
@OptIn(InternalAPI::class)
internal suspend fun BaseHttpService.httpCallForPut(
    endpoint: String,
    withAuthType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>?,
): HttpResult<Any?> {
    try {
        val response =
            httpClient.request {
                url(endpoint)
                // HttpMethod
                this.method = method
                // Query
                queryParams?.forEach { (name, value) -> parameter(name, value) }
                // Body
                if (requestBody != null) {
                    // OutgoingContent is already encoded, so bodyType is cleared and no conversion
                    // is requested; any other object is tagged with typeInfo<Any>() so a content
                    // converter can serialize it.
                    when (requestBody) {
                        is OutgoingContent -> {
                            setBody(requestBody)
                            bodyType = null
                        }

                        else -> {
                            setBody(requestBody)
                            bodyType = typeInfo<Any>()
                        }
                    }
                }
                // Additional headers
                additionalHeaders?.forEach { (name, value) -> headers.append(name, value) }
                // Authentication
                withAuthType(withAuthType)
            }
        return when {
            // The range is half-open, so 200 through 299 count as Success while 300 is excluded.
            response.status.value in HttpStatusCode.OK.value..<HttpStatusCode.MultipleChoices.value -> {
                val resultPayload: Any? = response.call.bodyNullable(typeInfo<Any>())
                HttpResult.Success(resultPayload)
            }

            // 401 is caught here before the general 4xx branch below. For Bearer auth the stored
            // token is invalidated and a fixed session-expired message replaces the server body.
            response.status.value == HttpStatusCode.Unauthorized.value -> {
                if (withAuthType is BaseHttpService.AuthType.Bearer) {
                    invalidateAccessToken()
                    HttpResult.Error.ClientError(endpoint, response.status.value, Strings.session_expired)
                } else {
                    HttpResult.Error.ClientError(
                        endpoint,
                        response.status.value,
                        "${response.bodyAsText()} (${response.status.value})",
                    )
                }
            }

            // 403 becomes a Failure rather than a ClientError and carries neither the status code
            // nor the server body.
            response.status.value == HttpStatusCode.Forbidden.value -> {
                HttpResult.Error.Failure(endpoint, errorMessage = Strings.error_connection_forbidden)
            }

            // The remaining 400..499 codes, such as 404, keep the status and the server body with
            // the code appended, for example "Not found (404)".
            response.status.value in HttpStatusCode.BadRequest.value..<HttpStatusCode.InternalServerError.value -> {
                HttpResult.Error.ClientError(
                    endpoint,
                    response.status.value,
                    "${response.bodyAsText()} (${response.status.value})",
                )
            }

            else -> {
                // 5xx lands here, and so do 1xx and 3xx, because no earlier branch matches them.
                HttpResult.Error.ServerError(endpoint, "${response.bodyAsText()} (${response.status.value})")
            }
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown so the coroutine still stops; catching Throwable would
        // otherwise swallow it.
        if (e is CancellationException) throw e
        // Connection failures return early with a user-facing message and are not logged; any
        // other exception is logged before its Failure is returned.
        if (e.isMissingInternetConnectionError()) {
            return HttpResult.Error.Failure(endpoint, e, Strings.missing_internet_connection)
        }
        log.e(e) { "Exception while calling $endpoint" }
        return HttpResult.Error.Failure(endpoint, e)
    }
}
