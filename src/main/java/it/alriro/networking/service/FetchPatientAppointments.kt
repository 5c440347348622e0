/*
 * Sends one HTTP request built from the given endpoint, method, query parameters, body, extra
 * headers and auth type, then turns the response into an HttpResult holding a list of
 * AppointmentRequestDto. Status codes are checked in a fixed order, so 401 and 403 get their own
 * results before the general 4xx branch. Thrown errors become Failure results, except coroutine
 * cancellation, which is thrown on.
 */
package it.alriro.networking.service

import io.ktor.client.call.body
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
import it.alriro.networking.dto.AppointmentRequestDto
import kotlin.coroutines.cancellation.CancellationException

suspend inline fun BaseHttpService.fetchPatientAppointments(
    endpoint: String,
    authType: BaseHttpService.AuthType,
    method: HttpMethod = HttpMethod.Get,
    queryParams: Map<String, String>? = null,
    requestBody: Any? = null,
    additionalHeaders: Map<String, String>? = null
): HttpResult<List<AppointmentRequestDto>> = try {
    val builder = HttpRequestBuilder().apply {
        url(endpoint)
        this.method = method
        // A null map adds no query parameters.
        queryParams?.forEach { (key, value) -> parameter(key, value) }
        if (requestBody != null) {
            setBody(requestBody)
        }
        additionalHeaders?.forEach { (key, value) -> headers.append(key, value) }
        // Auth is applied last, after the caller's extra headers.
        withAuthType(authType)
    }

    val response = HttpStatement(builder, httpClient).execute()

    val statusCode = response.status.value
    when {
        // Covers 200 through 299; the body is decoded as a JSON-style list of appointments.
        statusCode in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value -> {
            HttpResult.Success(response.body<List<AppointmentRequestDto>>())
        }

        statusCode == HttpStatusCode.Unauthorized.value  ->
            when (authType) {
                is BaseHttpService.AuthType.Bearer -> {
                    // Only Bearer auth drops the stored access token, so the next call has to get
                    // a new one.
                    this.invalidateAccessToken()
                    HttpResult.Error.ClientError(endpoint,statusCode, Strings.session_expired)
                }

                else -> {
                    HttpResult.Error.ClientError(endpoint, statusCode,response.bodyAsText() + " (${statusCode})")
                }
            }

        // Failure with no throwable, unlike thrown-error failures.
        statusCode == HttpStatusCode.Forbidden.value -> {
            HttpResult.Error.Failure(endpoint, null, Strings.error_connection_forbidden)
        }

        // Any other 4xx, such as 404, gives the body text plus " (404)".
        statusCode in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value -> {
            HttpResult.Error.ClientError(endpoint, statusCode, response.bodyAsText() + " (${statusCode})")
        }

        else -> HttpResult.Error.ServerError(endpoint, response.bodyAsText() + " (${statusCode})")
    }
} catch (e: Throwable) {
    // Rethrown so coroutine cancellation still propagates instead of becoming a Failure.
    if (e is CancellationException) throw e
    if (e.isMissingInternetConnectionError()) {
        HttpResult.Error.Failure(endpoint, e, Strings.missing_internet_connection)
    } else {
        log.e(e) { "Exception while calling $endpoint" }
        HttpResult.Error.Failure(endpoint, e)
    }
}
