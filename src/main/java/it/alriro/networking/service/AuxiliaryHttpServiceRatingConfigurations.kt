/*
 * Sends one request built from the caller's endpoint, method, query, body and headers, then sorts
 * the reply into HttpResult cases. Status checks run in order: success range, 401, 403, the rest
 * of 4xx, then everything else. A Bearer 401 also calls invalidateAccessToken on the service.
 * Thrown errors are split into missing-connection failures and logged failures.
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
import it.alriro.networking.dto.RatingConfigurationDto
import it.alriro.networking.service.BaseHttpService.AuthType
import kotlin.coroutines.cancellation.CancellationException

/**
 * Maps the response status to an HttpResult and turns any thrown exception but
 * cancellation into HttpResult.Error.Failure, so callers never see another exception from this call.
 */
internal suspend fun BaseHttpService.fetchRatingConfigurations(
    endpoint: String,
    authType: AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>?
): HttpResult<List<RatingConfigurationDto>> {
    return try {
        val response = httpClient.request {
            url(endpoint)
            this.method = method
            // A null map adds no query parameters; each pair is appended as given.
            queryParams?.forEach { (key, value) -> parameter(key, value) }
            // A null requestBody sends no body at all.
            if (requestBody != null) {
                setBody(requestBody)
            }
            additionalHeaders?.forEach { (key, value) -> this.headers.append(key, value) }
            // Auth is applied last, after the caller's extra headers.
            withAuthType(authType)
        }
        with(response) {
            when {
                // until excludes 300, so 200 through 299 succeed; a 300 reply falls through to the
                // final ServerError branch.
                status.value in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value -> {
                    HttpResult.Success(body<List<RatingConfigurationDto>>())
                }

                // 401 and 403 are tested before the general 400 to 499 range so they get their own
                // results.
                status == HttpStatusCode.Unauthorized -> {
                    when (authType) {
                        is AuthType.Bearer -> {
                            // Only Bearer auth drops the token and reports session expiry; other
                            // auth types echo the response body with the code.
                            invalidateAccessToken()
                            HttpResult.Error.ClientError(
                                endpoint,
                                status.value,
                                Strings.session_expired
                            )
                        }

                        else -> {
                            val bodyMsg = bodyAsText()
                            HttpResult.Error.ClientError(endpoint, status.value, "$bodyMsg (${status.value})")
                        }
                    }
                }

                status == HttpStatusCode.Forbidden -> HttpResult.Error.Failure(
                    endpoint,
                    errorMessage = Strings.error_connection_forbidden
                )

                // Covers the remaining client errors, e.g. 404 gives "body (404)".
                status.value in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value -> {
                    val bodyMsg = bodyAsText()
                    HttpResult.Error.ClientError(endpoint, status.value, "$bodyMsg (${status.value})")
                }

                else -> {
                    val bodyMsg = bodyAsText()
                    HttpResult.Error.ServerError(endpoint, "$bodyMsg (${status.value})")
                }
            }
        }
    } catch (t: Throwable) {
        // Cancellation is rethrown so coroutine cancellation still propagates instead of becoming
        // a Failure.
        if (t is CancellationException) throw t
        // Missing-connection errors get a localized message and are not logged; all others are
        // logged with the endpoint.
        return if (t.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(endpoint, t, Strings.missing_internet_connection)
        } else {
            log.e(t) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(endpoint, t)
        }
    }
}
