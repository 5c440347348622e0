/*
 * Sends a request built from the caller's endpoint, method, query parameters, body and headers
 * through the service's HttpClient, and maps the outcome to an HttpResult<Unit>. Apart from error
 * messages, the response body is not read. The request is fully assembled, auth included, before
 * it is executed, and then only the status code picks the result. Exceptions other than
 * cancellation are caught and returned as Failure results.
 */
package it.alriro.networking.service

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.service.BaseHttpService.AuthType
import kotlin.coroutines.cancellation.CancellationException

suspend fun BaseHttpService.sendPushNotificationTokenPost(
    endpoint: String,
    authType: AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>?,
) : HttpResult<Unit> {
    try {
        val httpRequestBuilder = HttpRequestBuilder().apply {
            url(endpoint)
            this.method = method
            queryParams?.forEach {
                parameter(it.key, it.value)
            }
            requestBody?.let {
                setBody(it)
            }
            additionalHeaders?.forEach {
                headers.append(it.key, it.value)
            }
            // Auth is applied last, after the caller's headers have been appended.
            withAuthType(authType)
        }

        return HttpStatement(httpRequestBuilder, httpClient).execute().let { response ->
            with(response) {
                // The branches are tried in order, so 401 and 403 are matched before the 400..499
                // range. For example, 204 gives Success, 404 gives ClientError, and 500, or any
                // 1xx or 3xx code, falls through to ServerError.
                when (status.value) {
                    in HttpStatusCode.OK.value..<HttpStatusCode.MultipleChoices.value -> {
                        HttpResult.Success (Unit)
                    }

                    HttpStatusCode.Unauthorized.value -> {
                        // With Bearer auth, a 401 invalidates the access token and reports an
                        // expired session. Other auth types show the server's body text with the
                        // status code.
                        if (authType is AuthType.Bearer) {
                            invalidateAccessToken()
                            HttpResult.Error.ClientError(
                                url = endpoint,
                                statusCode = status.value,
                                errorMessage = Strings.session_expired
                            )
                        } else {
                            HttpResult.Error.ClientError(
                                url = endpoint,
                                statusCode = status.value,
                                errorMessage = "${bodyAsText()} (${status.value})"
                            )
                        }
                    }

                    HttpStatusCode.Forbidden.value -> {
                        // A 403 becomes a Failure with a fixed message and no status code.
                        HttpResult.Error.Failure (
                            url = endpoint,
                            errorMessage = Strings.error_connection_forbidden
                        )
                    }

                    in HttpStatusCode.BadRequest.value..<HttpStatusCode.InternalServerError.value -> {
                        // For example, a body of "bad token" with status 400 gives the message
                        // "bad token (400)".
                        HttpResult.Error.ClientError(
                            url = endpoint,
                            statusCode = status.value,
                            errorMessage = "${bodyAsText()} (${status.value})"
                        )
                    }

                    else -> HttpResult.Error.ServerError(
                        url = endpoint,
                        errorMessage = "${bodyAsText()} (${status.value})"
                    )
                }
            }
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown so it still reaches the coroutine instead of becoming a Failure
        // result.
        if (e is CancellationException) throw e
        // Connection errors get a localized message; any other error is logged with the endpoint
        // and returned with the throwable only.
        return if (e.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(
                url = endpoint,
                error = e,
                errorMessage = Strings.missing_internet_connection
            )
        } else {
            log.e(e) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(url = endpoint, error = e)
        }
    }
}
