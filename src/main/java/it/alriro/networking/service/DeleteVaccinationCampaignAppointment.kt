/*
 * Sends an HTTP request through the service's httpClient and turns the outcome into an
 * HttpResult<Unit>. Query parameters, an optional body, extra headers and the chosen auth type are
 * applied to the request. The status code then selects Success, ClientError, Failure or
 * ServerError. A 401 on a Bearer call also calls the service's invalidateAccessToken. Thrown
 * exceptions are handled in the catch block, where only those not caused by a missing connection
 * are logged.
 */
package it.alriro.networking.service

import co.touchlab.kermit.BaseLogger
import co.touchlab.kermit.Severity
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.service.BaseHttpService.AuthType
import kotlin.coroutines.cancellation.CancellationException

/**
 * Issues one request and maps the response to HttpResult<Unit>. No response body is read on
 * success, and every failure, thrown or not, but cancellation is returned as an HttpResult.Error.
 */
internal suspend fun BaseHttpService.deleteVaccinationCampaignAppointment(
    endpoint: String,
    withAuthType: AuthType = AuthType.None,
    method: HttpMethod = HttpMethod.Delete,
    queryParams: Map<String, String>? = null,
    requestBody: Any? = null,
    additionalHeaders: Map<String, String>? = null
): HttpResult<Unit> =
    try {
        // The method defaults to DELETE, but callers can pass any HttpMethod.
        val response: HttpResponse = httpClient.request(endpoint) {
            this.method = method

            // A null map adds no parameters; each entry is added as a query parameter.
            queryParams?.forEach {
                parameter(it.key, it.value)
            }
            // A body is set only when one is given, so a call with the defaults sends none.
            if (requestBody != null) {
                setBody(requestBody)
            }
            additionalHeaders?.forEach {
                headers.append(it.key, it.value)
            }
            // Auth is applied last, after the caller's headers.
            withAuthType(withAuthType)
        }

        with(response.status.value) {
            when {
                // The range is 200 to 299, so a 204 with an empty body still gives Success.
                this in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value -> HttpResult.Success(
                    Unit
                )

                // With Bearer auth, a 401 reports session_expired instead of the response body.
                this == HttpStatusCode.Unauthorized.value -> when (withAuthType) {
                    is AuthType.Bearer -> {
                        invalidateAccessToken()
                        HttpResult.Error.ClientError(
                            url = endpoint,
                            statusCode = this,
                            errorMessage = Strings.session_expired
                        )
                    }

                    else -> HttpResult.Error.ClientError(
                        url = endpoint,
                        statusCode = this,
                        errorMessage = "${response.bodyAsText()} ($this)"
                    )
                }

                // 403 is checked before the 4xx range, so it becomes a Failure with no status
                // code.
                this == HttpStatusCode.Forbidden.value -> HttpResult.Error.Failure(
                    url = endpoint,
                    errorMessage = Strings.error_connection_forbidden
                )

                // This covers 400 to 499 apart from 401 and 403; for example, a 404 gives "<body>
                // (404)". The 1xx, 3xx and 5xx codes fall through to ServerError.
                this in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value -> HttpResult.Error.ClientError(
                    url = endpoint,
                    statusCode = this,
                    errorMessage = "${response.bodyAsText()} ($this)"
                )

                else -> HttpResult.Error.ServerError(
                    url = endpoint,
                    errorMessage = "${response.bodyAsText()} ($this)"
                )
            }
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown so the coroutine still stops instead of getting an Error
        // result.
        if (e is CancellationException) throw e
        // A lost connection returns a fixed message and is not logged.
        if (e.isMissingInternetConnectionError())
            HttpResult.Error.Failure(
                url = endpoint,
                error = e,
                errorMessage = Strings.missing_internet_connection
            )
        else {
            // log exception
            log.e(e) { "Exception while calling ${endpoint}" }
            HttpResult.Error.Failure(
                url = endpoint,
                error = e
            )
        }
    }
