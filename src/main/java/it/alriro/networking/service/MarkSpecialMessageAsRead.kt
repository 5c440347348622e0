/*
 * Sends one HTTP request through the service's httpClient and turns the response status, or any
 * thrown exception, into an HttpResult<Unit>. Any response body is only read to build error
 * messages. A 401 on Bearer auth calls invalidateAccessToken and reports an expired session.
 * Coroutine cancellation is rethrown, and every other exception becomes a Failure result.
 */
package it.alriro.networking.service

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
 * Defaults to a Bearer-authenticated PATCH; the null optional arguments simply skip their steps in
 * the request builder.
 */
suspend fun BaseHttpService.markSpecialMessageAsRead(
    endpoint: String,
    withAuthType: BaseHttpService.AuthType = BaseHttpService.AuthType.Bearer.Default,
    method: HttpMethod = HttpMethod.Patch,
    queryParams: Map<String, String>? = null,
    requestBody: Any? = null,
    additionalHeaders: Map<String, String>? = null,
): HttpResult<Unit> {
    return try {
        val response = httpClient.request {
            url(endpoint)
            this.method = method
            queryParams?.forEach { (key, value) ->
                parameter(key, value)
            }
            // The body is set only when one is given, so a null requestBody sends no payload.
            requestBody?.run {
                setBody(this)
            }
            additionalHeaders?.forEach { (key, value) ->
                headers.append(key, value)
            }
            // The chosen auth type is applied to the builder after the caller's extra headers.
            this.withAuthType(withAuthType)
        }
        val status = response.status.value

        when {
            // The exclusive upper bound makes this 200 through 299.
            status in HttpStatusCode.OK.value..<HttpStatusCode.MultipleChoices.value -> {
                // A Unit result needs no body to be read
                HttpResult.Success(Unit)
            }

            status == HttpStatusCode.Unauthorized.value -> {
                // Only Bearer auth counts a 401 as an expired session; other auth types surface
                // the server's text instead.
                when (withAuthType) {
                    is BaseHttpService.AuthType.Bearer -> {
                        invalidateAccessToken()
                        HttpResult.Error.ClientError(
                            url = endpoint,
                            statusCode = status,
                            errorMessage = Strings.session_expired
                        )
                    }

                    else -> {
                        HttpResult.Error.ClientError(
                            url = endpoint,
                            statusCode = status,
                            errorMessage = response.bodyAsText() + " (" + status + ")"
                        )
                    }
                }
            }

            // A 403 yields a Failure with a fixed message, not a ClientError, and carries no
            // status code.
            status == HttpStatusCode.Forbidden.value -> {
                HttpResult.Error.Failure(
                    url = endpoint,
                    errorMessage = Strings.error_connection_forbidden
                )
            }

            // Runs after the 401 and 403 checks, so it covers the rest of 400 to 499; a 404 with
            // body "gone" gives errorMessage "gone (404)".
            status in HttpStatusCode.BadRequest.value..<HttpStatusCode.InternalServerError.value -> {
                HttpResult.Error.ClientError(
                    url = endpoint,
                    statusCode = status,
                    errorMessage = response.bodyAsText() + " (" + status + ")"
                )
            }

            else -> {
                HttpResult.Error.ServerError(
                    url = endpoint,
                    errorMessage = response.bodyAsText() + " (" + status + ")"
                )
            }
        }
    } catch (e: Throwable) {
        // Rethrowing keeps coroutine cancellation propagating instead of reporting it as a failed
        // request.
        if (e is CancellationException) throw e
        if (e.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(
                url = endpoint,
                error = e,
                errorMessage = Strings.missing_internet_connection,
            )
        } else {
            // Only exceptions other than a missing connection are logged.
            log.e(e) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(
                url = endpoint,
                error = e,
            )
        }
    }
}
