/*
 * Sends one HTTP request through the service's client and turns the outcome into an
 * HttpResult<Unit>, ignoring any body on success. The request is built on a builder and executed,
 * and its status code is then sorted by a when block in which branch order matters. Exceptions
 * other than cancellation become Failure results, so network errors come back as results rather
 * than throws.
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
import kotlin.coroutines.cancellation.CancellationException

suspend fun postRequestValidationCodeV1(
    service: BaseHttpService,
    endpoint: String,
    withAuthType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>?
): HttpResult<Unit> = try {
    val builder = HttpRequestBuilder().apply {
        url(endpoint)
        this.method = method
        queryParams?.forEach { (key, value) -> parameter(key, value) }
        if (requestBody != null) {
            setBody(requestBody)
        }
        additionalHeaders?.forEach { (key, value) -> headers.append(key, value) }
        // The service's withAuthType extension runs last on this same builder, after the caller's
        // headers are appended.
        with(service) { withAuthType(withAuthType) }
    }
    val response = HttpStatement(builder, service.httpClient).execute()

    // Branches are checked from top to bottom, so 401 and 403 are caught before the 400..499
    // range, and only 200..299 counts as success.
    when (response.status.value) {
        in HttpStatusCode.OK.value..<HttpStatusCode.MultipleChoices.value -> HttpResult.Success(Unit)

        HttpStatusCode.Unauthorized.value -> {
            // Only a Bearer request drops the stored access token and returns the fixed
            // session-expired text; any other auth type reports the server's body instead.
            if (withAuthType is BaseHttpService.AuthType.Bearer) {
                service.invalidateAccessToken()
                HttpResult.Error.ClientError(
                    endpoint,
                    response.status.value,
                    Strings.session_expired
                )
            } else {
                val rawError = response.bodyAsText()
                HttpResult.Error.ClientError(
                    endpoint,
                    response.status.value,
                    "$rawError (${response.status.value})"
                )
            }
        }

        HttpStatusCode.Forbidden.value -> {
            HttpResult.Error.Failure(
                url = endpoint,
                errorMessage = Strings.error_connection_forbidden
            )
        }

        in HttpStatusCode.BadRequest.value..<HttpStatusCode.InternalServerError.value -> {
            val rawError = response.bodyAsText()
            HttpResult.Error.ClientError(
                endpoint,
                response.status.value,
                "$rawError (${response.status.value})"
            )
        }

        else -> {
            // Every code the earlier branches miss lands here, including 1xx and 3xx as well as
            // 5xx; for example, a 302 becomes a ServerError with text like "<body> (302)".
            val rawError = response.bodyAsText()
            HttpResult.Error.ServerError(
                endpoint,
                "$rawError (${response.status.value})"
            )
        }
    }

} catch (e: Throwable) {
    // Cancellation is rethrown so that the calling coroutine still cancels instead of receiving a
    // Failure.
    if (e is CancellationException) throw e
    when {
        e.isMissingInternetConnectionError() -> {
            HttpResult.Error.Failure(
                url = endpoint,
                error = e,
                errorMessage = Strings.missing_internet_connection
            )
        }

        else -> {
            // Only unexpected exceptions are logged; a missing connection returns its user-facing
            // message without a log entry.
            service.log.e(e) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(
                url = endpoint,
                error = e
            )
        }
    }
}
