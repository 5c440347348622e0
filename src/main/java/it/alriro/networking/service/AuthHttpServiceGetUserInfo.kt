/*
 * Sends a request to the endpoint through the service's shared httpClient and turns the reply into
 * an HttpResult holding a UserInfoDto. The request builder sets the method, any query parameters,
 * body and extra headers, then applies the given auth type. The status code picks a Success,
 * ClientError, Failure or ServerError. Any thrown error other than cancellation also becomes a
 * Failure, so callers get a result value instead of an exception.
 */
package it.alriro.networking.service

import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.UserInfoDto
import kotlin.coroutines.cancellation.CancellationException

suspend fun BaseHttpService.getUserInfo(
    endpoint: String, withAuthType: BaseHttpService.AuthType,
    method: HttpMethod, queryParams: Map<String, String>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>?
): HttpResult<UserInfoDto> = try {
    httpClient.request(endpoint) {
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
        withAuthType(withAuthType)
    }.let {
        // The branches are checked in order and the first match wins. That is why 401 and 403 get
        // their own branches even though 400..<500 also covers them. The ranges are half-open, so
        // 200 to 299 is success, while a 302 matches nothing earlier and ends in else.
        when (it.status.value) {
            in HttpStatusCode.OK.value..<HttpStatusCode.MultipleChoices.value -> {
                HttpResult.Success(
                    data = it.body<UserInfoDto>()
                )
            }

            HttpStatusCode.Unauthorized.value -> {
                // Only a 401 on a Bearer request calls invalidateAccessToken and reports the
                // session-expired text. Other auth types show the response body with the status
                // appended.
                if (withAuthType is BaseHttpService.AuthType.Bearer) {
                    invalidateAccessToken()
                    HttpResult.Error.ClientError(
                        url = endpoint,
                        statusCode = it.status.value,
                        errorMessage = Strings.session_expired
                    )
                } else {
                    HttpResult.Error.ClientError(
                        url = endpoint,
                        statusCode = it.status.value,
                        errorMessage = "${it.bodyAsText()} (${it.status.value})"
                    )
                }
            }

            // Unlike the other 4xx results, a 403 carries no status code.
            HttpStatusCode.Forbidden.value -> {
                HttpResult.Error.Failure(
                    url = endpoint,
                    errorMessage = Strings.error_connection_forbidden
                )
            }

            in HttpStatusCode.BadRequest.value..<HttpStatusCode.InternalServerError.value -> {
                HttpResult.Error.ClientError(
                    url = endpoint,
                    statusCode = it.status.value,
                    errorMessage = "${it.bodyAsText()} (${it.status.value})"
                )
            }

            else -> {
                HttpResult.Error.ServerError(
                    url = endpoint,
                    errorMessage = "${it.bodyAsText()} (${it.status.value})"
                )
            }
        }
    }
} catch (e: Throwable) {
    // Rethrown so that coroutine cancellation still propagates instead of being swallowed into a
    // Failure.
    if (e is CancellationException) throw e
    if (e.isMissingInternetConnectionError()) {
        HttpResult.Error.Failure(
            url = endpoint,
            error = e,
            errorMessage = Strings.missing_internet_connection
        )
    } else {
        // Only unexpected errors are logged. Missing connectivity is returned with a user-facing
        // message and no log entry.
        log.e(e) { "Exception while calling $endpoint" }
        HttpResult.Error.Failure(
            url = endpoint,
            error = e
        )
    }
}
