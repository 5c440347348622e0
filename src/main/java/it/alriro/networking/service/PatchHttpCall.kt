/*
 * Builds one request on the service's httpClient and sorts the response by status code into a
 * success, client error, forbidden failure or server error. A 401 on a Bearer call also runs
 * invalidateAccessToken before the session is reported as expired.
 */
package it.alriro.networking.service

import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode

import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import kotlin.coroutines.cancellation.CancellationException

/**
 * Sends one request and maps its status to an HttpResult; every thrown error but cancellation,
 * including ones from reading the body, is caught and returned as Failure.
 */
internal suspend inline fun <reified Res> BaseHttpService.patchHttpCall(
    endpoint: String,
    authType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>?,
): HttpResult<Res> = try {
    val response: HttpResponse =
        httpClient.request {
            url(endpoint)
            this.method = method

            if (queryParams != null) {
                queryParams.forEach { (key, value) ->
                    parameter(key, value)
                }
            }

            if (requestBody != null) {
                setBody(requestBody)
            }

            if (additionalHeaders != null) {
                additionalHeaders.forEach { (key, value) ->
                    headers.append(key, value)
                }
            }

            withAuthType(authType)
        }

    val status = response.status.value
    when {
        // OK until MultipleChoices covers 200..299, so 204 counts as success. Because until
        // excludes 300, a 3xx that reaches here falls through to the ServerError branch.
        status in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value -> {
            // A Unit result has no body to read
            if (Res::class == Unit::class) {
                // The cast cannot fail because this branch runs only when Res is Unit.
                HttpResult.Success(Unit as Res)
            } else {
                HttpResult.Success(response.body<Res>())
            }
        }

        status == HttpStatusCode.Unauthorized.value -> {
            // Only Bearer auth treats a 401 as an expired session; any other auth type reports the
            // server's body text.
            if (authType is BaseHttpService.AuthType.Bearer) {
                invalidateAccessToken()
                HttpResult.Error.ClientError(endpoint, status, Strings.session_expired)
            } else {
                HttpResult.Error.ClientError(endpoint, status, "${response.bodyAsText()} ($status)")
            }
        }

        // 403 is checked before the 4xx range below, so it becomes a Failure with no status code
        // rather than a ClientError.
        status == HttpStatusCode.Forbidden.value ->
            HttpResult.Error.Failure(endpoint, errorMessage = Strings.error_connection_forbidden)

        // This covers 400..499 minus the 401 and 403 handled above; a 404 with body "x" gives the
        // message "x (404)".
        status in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value ->
            HttpResult.Error.ClientError(endpoint, status, "${response.bodyAsText()} ($status)")

        else ->
            HttpResult.Error.ServerError(endpoint, "${response.bodyAsText()} ($status)")
    }
} catch (e: Throwable) {
    // Rethrown so that coroutine cancellation still propagates to the caller.
    if (e is CancellationException) throw e
    // Offline errors get a user-facing message and are not logged.
    if (e.isMissingInternetConnectionError()) {
        HttpResult.Error.Failure(endpoint, e, Strings.missing_internet_connection)
    } else {
        log.e(e) { "Exception while calling $endpoint" }
        HttpResult.Error.Failure(endpoint, e)
    }
}
