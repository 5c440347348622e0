/*
 * Sends one HTTP request through the service's shared client and turns the outcome into an
 * HttpResult with no payload. The request builder sets the URL, method, query parameters, body and
 * extra headers, and applies authentication last. After execution the status code picks the
 * result: success, client error, forbidden failure or server error. A 401 on a Bearer call also
 * invalidates the access token. Thrown exceptions become Failure results, except cancellation,
 * which is rethrown.
 */
package it.alriro.networking.service

import io.ktor.client.request.parameter
import io.ktor.util.InternalAPI
import io.ktor.client.request.prepareRequest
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

@OptIn(InternalAPI::class)
internal suspend fun BaseHttpService.postRequest(
    endpoint: String,
    authType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>?,
): HttpResult<Unit> {
    return try {
        // prepareRequest only builds the statement; the network call happens in execute() below.
        val response = httpClient.prepareRequest {
            url(endpoint)
            this.method = method

            queryParams?.let {
                it.forEach { (key, value) -> parameter(key, value) }
            }

            requestBody?.let {
                // Ready-made OutgoingContent is sent unchanged. Any other object is tagged with
                // Any type info, which the client uses when serializing it.
                if (requestBody is OutgoingContent) {
                    setBody(requestBody)
                } else {
                    setBody(requestBody)
                    bodyType = typeInfo<Any>()
                }
            }

            additionalHeaders?.let {
                it.forEach { (key, value) -> headers.append(key, value) }
            }

            // Authentication is applied after the caller's headers.
            withAuthType(authType)
        }.execute()

        // The 401 and 403 branches come before the 400..<500 range, so they take precedence. For
        // example, 204 gives Success and 404 gives ClientError. 500, and any 1xx or 3xx status,
        // falls through to ServerError.
        when (response.status.value) {
            in (HttpStatusCode.OK.value..<HttpStatusCode.MultipleChoices.value) -> {
                HttpResult.Success(Unit)
            }

            HttpStatusCode.Unauthorized.value -> {
                when (authType) {
                    is BaseHttpService.AuthType.Bearer -> {
                        // The stored token is dropped before the result reports an expired
                        // session.
                        invalidateAccessToken()

                        HttpResult.Error.ClientError(
                            url = endpoint,
                            statusCode = response.status.value,
                            errorMessage = Strings.session_expired
                        )
                    }

                    else -> {
                        // Non-Bearer 401s report the raw response body with the status appended,
                        // e.g. "denied (401)".
                        HttpResult.Error.ClientError(
                            url = endpoint,
                            statusCode = response.status.value,
                            errorMessage = "${response.bodyAsText()} (${response.status.value})"
                        )
                    }
                }
            }

            HttpStatusCode.Forbidden.value -> {
                HttpResult.Error.Failure(
                    url = endpoint,
                    errorMessage = Strings.error_connection_forbidden
                )
            }

            in (HttpStatusCode.BadRequest.value..<HttpStatusCode.InternalServerError.value) -> {
                HttpResult.Error.ClientError(
                    url = endpoint,
                    statusCode = response.status.value,
                    errorMessage = "${response.bodyAsText()} (${response.status.value})"
                )
            }

            else -> {
                HttpResult.Error.ServerError(
                    url = endpoint,
                    errorMessage = "${response.bodyAsText()} (${response.status.value})"
                )
            }
        }
    } catch (error: Throwable) {
        // Rethrowing keeps coroutine cancellation working instead of turning it into a Failure.
        if (error is CancellationException) throw error
        // Offline errors get a localized message and are not logged.
        if (error.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(
                url = endpoint,
                error = error,
                errorMessage = Strings.missing_internet_connection
            )
        } else {
            // Only unexpected exceptions are logged before being wrapped.
            log.e(error) {
                "Exception while calling $endpoint"
            }

            HttpResult.Error.Failure(
                url = endpoint,
                error = error
            )
        }
    }
}
