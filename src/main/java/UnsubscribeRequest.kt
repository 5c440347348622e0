/*
 * Sends one HTTP request through the service's client and turns the outcome into an HttpResult
 * that carries no data on success. Status codes are checked in a fixed order, so 401 and 403 are
 * handled before the general 4xx range. Thrown exceptions are mapped to Failure results, except
 * cancellation.
 */
package it.alriro.networking.service

import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import kotlin.coroutines.cancellation.CancellationException

/**
 * The caller picks the HTTP method, query parameters, optional body, extra headers and auth type.
 * On success the response body is never read.
 */
suspend fun BaseHttpService.unsubscribeRequest(
    endpoint: String,
    withAuthType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>?,
): HttpResult<Unit> {
    return try {
        val response: HttpResponse =
            httpClient.request(endpoint) {
                this.method = method
                // A null map adds nothing. Each map entry becomes one query parameter or one
                // appended header.
                queryParams?.forEach { parameter(it.key, it.value) }
                if (requestBody != null) {
                    setBody(requestBody)
                }
                additionalHeaders?.forEach { headers.append(it.key, it.value) }
                withAuthType(withAuthType)
            }
        return when {
            // The range 200 up to but not including 300 counts as success, so for example 204
            // gives Success(Unit).
            response.status.value in HttpStatusCode.OK.value..<HttpStatusCode.MultipleChoices.value -> {
                HttpResult.Success(data = Unit)
            }
            // This check comes before the 400–499 range, so a 401 never reaches the generic
            // client-error branch.
            response.status == HttpStatusCode.Unauthorized -> {
                when (withAuthType) {
                    is BaseHttpService.AuthType.Bearer -> {
                        // With Bearer auth the stored access token is invalidated and a fixed
                        // session-expired message replaces the server's body. Any other auth type
                        // reports the body plus the status, for example "text (401)".
                        invalidateAccessToken()
                        HttpResult.Error.ClientError(
                            url = endpoint,
                            statusCode = response.status.value,
                            errorMessage = Strings.session_expired,
                        )
                    }
                    else -> {
                        HttpResult.Error.ClientError(
                            url = endpoint,
                            statusCode = response.status.value,
                            errorMessage = "${response.bodyAsText()} (${response.status.value})",
                        )
                    }
                }
            }
            // A 403 becomes a Failure with a fixed message and no status code.
            response.status == HttpStatusCode.Forbidden -> {
                HttpResult.Error.Failure(
                    url = endpoint,
                    errorMessage = Strings.error_connection_forbidden,
                )
            }
            // This covers the remaining 4xx codes, for example 404 gives ClientError with "body
            // (404)".
            response.status.value in HttpStatusCode.BadRequest.value..<HttpStatusCode.InternalServerError.value -> {
                HttpResult.Error.ClientError(
                    url = endpoint,
                    statusCode = response.status.value,
                    errorMessage = "${response.bodyAsText()} (${response.status.value})",
                )
            }
            else -> {
                // Every status not matched above falls here, including 5xx, 1xx and 3xx.
                HttpResult.Error.ServerError(
                    url = endpoint,
                    errorMessage = "${response.bodyAsText()} (${response.status.value})",
                )
            }
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        // Cancellation is rethrown to the caller.
        // Connectivity failures get a user-facing message and are not logged. Every other
        // exception is logged and returned without a converted message.
        if (e.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(
                url = endpoint,
                error = e,
                errorMessage = Strings.missing_internet_connection,
            )
        } else {
            log.e(throwable = e) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(
                url = endpoint,
                error = e,
            )
        }
    }
}
