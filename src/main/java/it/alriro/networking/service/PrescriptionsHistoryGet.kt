/*
 * Sends one HTTP request through the service's shared httpClient and turns the outcome into an
 * HttpResult holding a PatientPrescriptionsHistoryDto. The request is built from the endpoint,
 * method, optional query parameters, body and extra headers, and withAuthType is applied last. The
 * status code then picks the result: 2xx decodes the body, and 401, 403, other 4xx and everything
 * else map to error variants. Thrown exceptions also become Failure results, except cancellation.
 */
package it.alriro.networking.service

import io.ktor.client.call.body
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
import it.alriro.networking.dto.PatientPrescriptionsHistoryDto
import kotlin.coroutines.cancellation.CancellationException

internal suspend inline fun BaseHttpService.executePrescriptionsHistoryGet(
    endpoint: String,
    authType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String?>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>?
): HttpResult<PatientPrescriptionsHistoryDto> {
    try {
        val httpResponse: HttpResponse = httpClient.request {
            url(endpoint)
            this.method = method

            // Ktor's parameter() adds nothing for a null value, so null map entries are left out
            // of the query.
            queryParams?.forEach { (key, value) ->
                parameter(key, value)
            }

            if (requestBody != null) {
                setBody(requestBody)
            }

            additionalHeaders?.forEach { (key, value) ->
                headers.append(key, value)
            }

            withAuthType(authType)
        }

        val statusCode = httpResponse.status.value
        return when {
            // Covers 200 through 299, so 204 also goes to body(); 3xx codes match no branch before
            // else and become ServerError.
            statusCode >= HttpStatusCode.OK.value && statusCode < HttpStatusCode.MultipleChoices.value -> {
                // body() decodes into PatientPrescriptionsHistoryDto from the return type; a
                // decoding exception is caught below and returned as Failure.
                return HttpResult.Success(httpResponse.body())
            }
            statusCode == HttpStatusCode.Unauthorized.value -> {
                if (authType is BaseHttpService.AuthType.Bearer) {
                    // The bearer token was rejected: drop it and report an expired session.
                    invalidateAccessToken()
                    return HttpResult.Error.ClientError(
                        endpoint,
                        statusCode,
                        Strings.session_expired
                    )
                } else {
                    // Without bearer auth no token is dropped, and the server text is kept, e.g.
                    // "denied (401)".
                    return HttpResult.Error.ClientError(
                        endpoint,
                        statusCode,
                        "${httpResponse.bodyAsText()} ($statusCode)"
                    )
                }
            }
            // 403 yields Failure with no exception and no status code, unlike other 4xx.
            statusCode == HttpStatusCode.Forbidden.value ->
                HttpResult.Error.Failure(
                    endpoint,
                    null,
                    Strings.error_connection_forbidden
                )
            // Comes after the 401 and 403 checks, so it only matches the remaining 400 to 499
            // codes.
            statusCode >= HttpStatusCode.BadRequest.value && statusCode < HttpStatusCode.InternalServerError.value ->
                HttpResult.Error.ClientError(
                    endpoint,
                    statusCode,
                    "${httpResponse.bodyAsText()} ($statusCode)"
                )
            else -> HttpResult.Error.ServerError(
                endpoint,
                "${httpResponse.bodyAsText()} ($statusCode)"
            )
        }
    } catch (e: Throwable) {
        // Rethrowing keeps coroutine cancellation working instead of turning a cancelled call into
        // an error result.
        if (e is CancellationException) throw e
        // Throwable is caught so every exception but cancellation becomes an HttpResult and this
        // function throws nothing else; only the offline case gets a localized message.
        if (e.isMissingInternetConnectionError()) {
            return HttpResult.Error.Failure(
                endpoint,
                e,
                Strings.missing_internet_connection
            )
        } else {
            // Offline errors return before this point, so only other failures are logged.
            log.e(e) { "Exception while calling $endpoint" }
            return HttpResult.Error.Failure(endpoint, e)
        }
    }
}
