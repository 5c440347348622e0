/*
 * Sends one HTTP request through the service's client and turns the outcome into an HttpResult
 * carrying a UserInfoDto. Status codes are matched in order, so 401 and 403 are handled before the
 * general 4xx range. Every exception except coroutine cancellation becomes a Failure instead of
 * escaping.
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

private suspend fun BaseHttpService.requestUserInfo(
    endpoint: String,
    withAuthType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>?,
): HttpResult<UserInfoDto> {
    return try {
        val response = httpClient.request(endpoint) {
            this.method = method
            queryParams?.forEach { (key, value) -> parameter(key, value) }
            if (requestBody != null) {
                this@request.setBody(requestBody)
            }
            additionalHeaders?.forEach { (name, value) -> headers.append(name, value) }
            // Auth is applied last, after the caller's extra headers have been appended.
            withAuthType(withAuthType)
        }
        val statusCode = response.status.value
        when {
            // Codes 200 through 299 are successes, and the body is deserialized as UserInfoDto.
            statusCode in HttpStatusCode.OK.value..<HttpStatusCode.MultipleChoices.value ->
                HttpResult.Success(response.body<UserInfoDto>())

            statusCode == HttpStatusCode.Unauthorized.value -> {
                // Only Bearer auth treats a 401 as an expired session. It calls
                // invalidateAccessToken and returns a localized message in place of the server
                // text.
                when (withAuthType) {
                    is BaseHttpService.AuthType.Bearer -> {
                        //invalidate the access token
                        invalidateAccessToken()
                        HttpResult.Error.ClientError(
                            url = endpoint, statusCode = statusCode,
                            errorMessage = Strings.session_expired
                        )
                    }

                    else -> {
                        HttpResult.Error.ClientError(
                            url = endpoint, statusCode = statusCode,
                            errorMessage = "${response.bodyAsText()} ($statusCode)"
                        )
                    }
                }
            }

            statusCode == HttpStatusCode.Forbidden.value -> {
                HttpResult.Error.Failure(endpoint, errorMessage = Strings.error_connection_forbidden)
            }

            // Reached only for 4xx codes other than 401 and 403, such as 404. The message is the
            // raw body followed by the code.
            statusCode in HttpStatusCode.BadRequest.value..<HttpStatusCode.InternalServerError.value -> {
                HttpResult.Error.ClientError(
                    url = endpoint, statusCode = statusCode,
                    errorMessage = "${response.bodyAsText()} ($statusCode)"
                )
            }

            else -> {
                // Every remaining code lands here, including 5xx and also 1xx or 3xx such as 302.
                HttpResult.Error.ServerError(
                    url = endpoint,
                    errorMessage = "${response.bodyAsText()} ($statusCode)"
                )
            }
        }
    } catch (e: Throwable) {
        // Rethrown so coroutine cancellation still propagates instead of becoming a Failure.
        if (e is CancellationException) throw e
        if (e.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(
                url = endpoint,
                error = e,
                errorMessage = Strings.missing_internet_connection
            )
        } else {
            // Only unexpected errors are logged; offline errors return a localized message without
            // logging.
            log.e(e) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(url = endpoint, error = e)
        }
    }
}
