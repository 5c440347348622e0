/*
 * Sends a request whose reply body is discarded: any 2xx becomes Success(Unit). Other statuses and
 * exceptions map to HttpResult errors just as in the post helper, including dropping the access
 * token on a 401 for Bearer calls. Here every body goes through setBody, and query values may be
 * null.
 */
package it.alriro.networking.service

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode

import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import kotlin.coroutines.cancellation.CancellationException

/**
 * Callers pass every argument, since none has a default; the result only tells success or which
 * kind of error happened.
 */
suspend fun BaseHttpService.patchUserInfoRequest(
    endpoint: String,
    authType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String?>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>?,
): HttpResult<Unit> {
    try {
        val response = httpClient.request(
            HttpRequestBuilder().apply {
                url(endpoint)
                this.method = method
                // A null value adds no parameter, because Ktor's parameter skips nulls.
                queryParams?.forEach { (key, value) -> parameter(key, value) }
                // A null body sends no body at all.
                requestBody?.let { setBody(it) }
                additionalHeaders?.forEach { (key, value) -> headers.append(key, value) }
                withAuthType(authType)
            },
        )
        // On success only the status is read, never the body.
        return when (response.status.value) {
            in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value -> {
                HttpResult.Success(Unit)
            }
            HttpStatusCode.Unauthorized.value -> {
                when (authType) {
                    is BaseHttpService.AuthType.Bearer -> {
                        // we need to invalidate the token and abort the request cause the client is not authorized
                        invalidateAccessToken()
                        HttpResult.Error.ClientError(
                            endpoint,
                            response.status.value,
                            Strings.session_expired,
                        )
                    }
                    else -> {
                        // A non-Bearer 401 keeps the server's text, for example "Invalid code
                        // (401)", and the token stays untouched.
                        HttpResult.Error.ClientError(
                            endpoint,
                            response.status.value,
                            response.bodyAsText() + " (${response.status.value})",
                        )
                    }
                }
            }
            HttpStatusCode.Forbidden.value -> {
                // A 403 is a Failure with no status code, unlike the other 4xx results.
                HttpResult.Error.Failure(endpoint, errorMessage = Strings.error_connection_forbidden)
            }
            in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value -> {
                // The remaining 400..499 codes report the body text followed by the code.
                HttpResult.Error.ClientError(
                    endpoint,
                    response.status.value,
                    response.bodyAsText() + " (${response.status.value})",
                )
            }
            else -> HttpResult.Error.ServerError(
                endpoint,
                response.bodyAsText() + " (${response.status.value})",
            )
        }
    } catch (e: Throwable) {
        // Rethrown so that coroutine cancellation still propagates.
        if (e is CancellationException) throw e
        // Any throwable but cancellation, network errors included, becomes a Failure and is never
        // rethrown. Only non-connectivity errors are logged.
        return if (e.isMissingInternetConnectionError()) {
            // The third positional argument is the user-facing message shown for a missing
            // connection.
            HttpResult.Error.Failure(
                endpoint,
                error = e,
                Strings.missing_internet_connection,
            )
        } else {
            log.e(e) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(endpoint, error = e)
        }
    }
}
