/*
 * Sends one HTTP request through the service's shared client and turns the outcome into an
 * HttpResult holding a list of appointment slots. Codes 200 to 299 are decoded as the list; 401,
 * 403 and other 4xx codes become client errors or failures, and every remaining code becomes a
 * server error. Exceptions other than coroutine cancellation become failures instead of escaping
 * to the caller.
 */
package it.alriro.networking.service

import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.AppointmentSlotDto
import it.alriro.networking.service.BaseHttpService.AuthType
import kotlin.coroutines.cancellation.CancellationException

internal suspend inline fun BaseHttpService.fetchVaccinationSlots(
    endpoint: String,
    authType: AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>?
): HttpResult<List<AppointmentSlotDto>> {
    return try {
        val httpResponse =
            httpClient.request {
                url(endpoint)
                this.method = method
                // A null map adds no parameters; otherwise each entry becomes one query parameter.
                queryParams?.forEach { (key, value) -> parameter(key, value) }
                requestBody?.let { setBody(it) }
                additionalHeaders?.forEach { (key, value) -> headers.append(key, value) }
                withAuthType(authType)
            }
        // The when takes the first matching branch, so 401 and 403 are handled before the general
        // 400 to 499 range. Because until excludes its upper bound, 300 and 500 fall outside the
        // ranges, and any such code, including 1xx and 3xx, reaches else. For 404 the result is a
        // ClientError whose message is the body text followed by (404).
        when (httpResponse.status.value) {
            in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value -> {
                val responseContent =
                    httpResponse.body<List<it.alriro.networking.dto.AppointmentSlotDto>>()
                HttpResult.Success(responseContent)
            }
            HttpStatusCode.Unauthorized.value -> {
                // Only bearer-authenticated calls clear the token; a 401 under another auth type
                // reports the body text and code like other client errors.
                if (authType is AuthType.Bearer) {
                    // Drop the stored access token and report the session as expired.
                    invalidateAccessToken()
                    HttpResult.Error.ClientError(
                        url = endpoint,
                        statusCode = httpResponse.status.value,
                        errorMessage = Strings.session_expired
                    )
                } else {
                    HttpResult.Error.ClientError(
                        url = endpoint,
                        statusCode = httpResponse.status.value,
                        errorMessage = "${httpResponse.bodyAsText()} (${httpResponse.status.value})"
                    )
                }
            }
            // A 403 yields a Failure with a fixed localized message and no status code.
            HttpStatusCode.Forbidden.value ->
                HttpResult.Error.Failure(
                    url = endpoint,
                    errorMessage = Strings.error_connection_forbidden
                )
            in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value ->
                HttpResult.Error.ClientError(
                    url = endpoint,
                    statusCode = httpResponse.status.value,
                    errorMessage = "${httpResponse.bodyAsText()} (${httpResponse.status.value})"
                )
            else ->
                HttpResult.Error.ServerError(
                    url = endpoint,
                    errorMessage = "${httpResponse.bodyAsText()} (${httpResponse.status.value})"
                )
        }
    } catch (exception: Throwable) {
        // Rethrowing cancellation lets the calling coroutine stop normally, since catching
        // Throwable would otherwise swallow it.
        if (exception is CancellationException) throw exception
        if (exception.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(
                url = endpoint,
                error = exception,
                errorMessage = Strings.missing_internet_connection
            )
        } else {
            // Only unexpected errors are logged; offline errors return the localized message
            // without logging.
            log.e(exception) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(url = endpoint, error = exception)
        }
    }
}
