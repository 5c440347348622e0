/*
 * Sends one HTTP request through the service's client, built from the given endpoint, method,
 * query parameters, body and headers, and reduces the response to an HttpResult with no payload.
 * Statuses 200–299 give Success, and 401 and other 4xx codes give ClientError. A 403 gives
 * Failure, and every other status gives ServerError. Exceptions other than cancellation also
 * become Failure results.
 */
package it.alriro.networking.service

import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.util.InternalAPI
import io.ktor.util.reflect.typeInfoImpl
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import kotlin.reflect.typeOf
import kotlin.reflect.jvm.javaType
import kotlin.coroutines.cancellation.CancellationException

@OptIn(InternalAPI::class)
internal suspend fun BaseHttpService.sendDrugRequestPost(
    endpoint: String,
    withAuthType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>?,
): HttpResult<Unit> {
    return try {
        val response = httpClient.request {
            url(endpoint)
            this.method = method
            queryParams?.forEach { (k, v) ->
                parameter(k, v)
            }

            // A null body leaves the request without any body or body type set.
            if (requestBody != null) {
                if (requestBody is OutgoingContent) {
                    body = requestBody
                    // Ready-made OutgoingContent is sent as it is, so no type information is
                    // attached for conversion.
                    bodyType = null
                } else {
                    // TODO: Refactor this code
                    body = requestBody
                    // Any other object is tagged with the type Any rather than its own class, so
                    // any content conversion sees Any as the declared type.
                    bodyType = typeInfoImpl(typeOf<Any>().javaType, Any::class, typeOf<Any>())
                }
            }

            // Headers are appended, so a repeated name adds a second value instead of replacing
            // the first. The authentication header is added after these.
            additionalHeaders?.forEach { (k, v) ->
                headers.append(k, v)
            }

            // Add authentication header based on the provided authentication type
            withAuthType(withAuthType)
        }

        when {
            // The upper bound is exclusive, so 200 through 299 succeed. For example, 204 gives
            // Success, while 300 falls through.
            response.status.value in HttpStatusCode.OK.value..<HttpStatusCode.MultipleChoices.value -> HttpResult.Success(Unit)

            else -> when (response.status.value) {
                // 401 Unauthorized
                HttpStatusCode.Unauthorized.value -> if (withAuthType is BaseHttpService.AuthType.Bearer) {
                    // Only bearer authentication drops the stored token, and the user sees the
                    // session-expired text instead of the response body.
                    invalidateAccessToken()
                    HttpResult.Error.ClientError(
                        url = endpoint, statusCode = response.status.value, errorMessage = Strings.session_expired
                    )
                } else {
                    HttpResult.Error.ClientError(
                        url = endpoint,
                        statusCode = response.status.value,
                        errorMessage = "${response.bodyAsText()} (${response.status.value})"
                    )
                }
                // 403 Forbidden
                HttpStatusCode.Forbidden.value -> HttpResult.Error.Failure(
                    url = endpoint,
                    errorMessage = Strings.error_connection_forbidden
                )
                // other client errors
                else -> if (response.status.value in HttpStatusCode.BadRequest.value..<HttpStatusCode.InternalServerError.value) {
                    // This branch covers 400 through 499 except 401 and 403. For example, 404
                    // gives ClientError with the body text followed by "(404)".
                    HttpResult.Error.ClientError(
                        url = endpoint,
                        statusCode = response.status.value,
                        errorMessage = "${response.bodyAsText()} (${response.status.value})"
                    )
                    // server error
                } else HttpResult.Error.ServerError(
                    url = endpoint, errorMessage = "${response.bodyAsText()} (${response.status.value})"
                )
            }
        }
    } catch (t: Throwable) {
        // Cancellation is rethrown so the coroutine stops instead of reporting a Failure.
        if (t is CancellationException) throw t
        // Loss of connectivity gets a user-facing message and is not logged; every other throwable
        // is logged, then returned as a plain Failure, so only cancellation is rethrown.
        if (t.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(
                url = endpoint, error = t, errorMessage = Strings.missing_internet_connection
            )
        } else {
            log.e(tag = log.tag, throwable = t) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(url = endpoint, error = t)
        }
    }
}
