/*
 * Performs one patient-glance HTTP request through the service's shared client and turns every
 * outcome into an HttpResult of PatientGlanceDto. Query parameters, an optional body, headers and
 * the auth type are applied to the request, and then the status code picks the result variant. Any
 * exception other than cancellation is caught and returned as a Failure, with a dedicated message
 * when the internet connection is missing.
 */
package it.alriro.networking.service

import io.ktor.client.call.body
import io.ktor.client.request.header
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
import it.alriro.networking.dto.PatientGlanceDto
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun BaseHttpService.getPatientGlance(
    endpoint: String,
    authType: BaseHttpService.AuthType,
    httpMethod: HttpMethod,
    parameters: Map<String, String>?,
    request: Any?,
    headers: Map<String, String>?
): HttpResult<PatientGlanceDto> {
    try {
        val response: HttpResponse = httpClient.request {
            url(endpoint)
            method = httpMethod

            // A null parameters or headers map adds nothing, and each entry becomes one query
            // parameter.
            parameters?.forEach { parameter ->
                parameter(parameter.key, parameter.value)
            }
            // A null request sets no body at all.
            if (request != null) {
                setBody(request)
            }
            headers?.forEach { header ->
                header(header.key, header.value)
            }
            withAuthType(authType)
        }
        // Branches are tried in order, so 401 and 403 match before the generic 400..499 range. For
        // example, a 404 falls through to ClientError with errorMessage "<body> (404)".
        return when (response.status.value) {
            in 200..299 -> {
                // The body is always read and cast; a null body throws and lands in the catch as
                // a Failure.
                HttpResult.Success(
                    response.body<PatientGlanceDto?>() as PatientGlanceDto
                )
            }

            HttpStatusCode.Unauthorized.value -> {
                // Only bearer-authenticated calls treat a 401 as an expired session and call
                // invalidateAccessToken. Other auth types report the server's body text instead.
                if (authType is BaseHttpService.AuthType.Bearer) {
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
                        errorMessage = response.bodyAsText() + " (${response.status.value})"
                    )
                }
            }

            HttpStatusCode.Forbidden.value -> {
                // A 403 yields a Failure that carries no status code, rather than a ClientError.
                HttpResult.Error.Failure(
                    url = endpoint,
                    errorMessage = Strings.error_connection_forbidden
                )
            }

            in 400..499 -> {
                HttpResult.Error.ClientError(
                    url = endpoint,
                    statusCode = response.status.value,
                    errorMessage = response.bodyAsText() + " (${response.status.value})"
                )
            }

            else -> {
                // Any status outside 200..499, such as 503 or 304, lands here as a ServerError.
                HttpResult.Error.ServerError(
                    url = endpoint,
                    errorMessage = response.bodyAsText() + " (${response.status.value})"
                )
            }
        }
    } catch (exception: Throwable) {
        // Cancellation is rethrown so the coroutine stops instead of returning a Failure.
        if (exception is CancellationException) throw exception
        return if (exception.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(
                url = endpoint,
                error = exception,
                errorMessage = Strings.missing_internet_connection
            )
        } else {
            // Only unexpected exceptions are logged, and a missing connection is returned without
            // logging.
            log.e(throwable = exception) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(url = endpoint, error = exception)
        }
    }
}
