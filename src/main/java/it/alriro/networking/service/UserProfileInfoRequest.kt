/*
 * Sends one configurable HTTP request through the service's client and turns the outcome into an
 * HttpResult holding a user profile. Statuses 200 through 299 decode the body. A 401 under bearer
 * auth also invalidates the access token. A 403 gets a fixed message, and other statuses become
 * client or server errors carrying the body text and code. Thrown exceptions, except cancellation,
 * become Failure results.
 */
package it.alriro.networking.service

import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode

import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.UserProfileDto
import kotlin.coroutines.cancellation.CancellationException

suspend fun BaseHttpService.getUserProfileInfoRequest(
    endpoint: String,
    withAuthType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>?
): HttpResult<UserProfileDto> {
    return try {
        val response: HttpResponse = httpClient.request(endpoint) {
            this.method = method
            // Null query params, body or headers are simply skipped, so a plain request needs only
            // endpoint, method and auth type.
            queryParams?.forEach { (key, value) ->
                parameter(key, value)
            }
            requestBody?.let { setBody(it) }
            additionalHeaders?.forEach { (key, value) ->
                headers.append(key, value)
            }
            withAuthType(withAuthType)
        }

        // The upper bound is exclusive, so 299 succeeds and 300 falls through to the later
        // branches.
        if (response.status.value in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value) {
            // Decoding in body() runs inside the try, so a payload that fails to decode ends as a
            // Failure result rather than escaping.
            return HttpResult.Success(
                response.body()
            )
        } else if (response.status == HttpStatusCode.Unauthorized) {
            // 401
            if (withAuthType is BaseHttpService.AuthType.Bearer) {
                // Only bearer auth clears the stored token, and the caller then gets the localized
                // session-expired text instead of the server's body.
                invalidateAccessToken()
                return HttpResult.Error.ClientError(
                    url = endpoint,
                    statusCode = response.status.value,
                    errorMessage = Strings.session_expired
                )
            } else {
                return HttpResult.Error.ClientError(
                    url = endpoint,
                    statusCode = response.status.value,
                    errorMessage = (response.bodyAsText() + " (${response.status.value})")
                )
            }
        } else if (response.status == HttpStatusCode.Forbidden) {
            // 403
            return HttpResult.Error.Failure(
                url = endpoint,
                errorMessage = Strings.error_connection_forbidden
            )
        } else if (response.status.value in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value) {
            // Reached for the remaining 4xx codes; for example, a 404 with body "not found" yields
            // the message "not found (404)".
            return HttpResult.Error.ClientError(
                url = endpoint,
                statusCode = response.status.value,
                errorMessage = (response.bodyAsText() + " (${response.status.value})")
            )
        } else {
            // Also catches 1xx and 3xx, since they match no earlier range; unlike ClientError, no
            // status code field is passed.
            return HttpResult.Error.ServerError(
                url = endpoint,
                errorMessage = (response.bodyAsText() + " (${response.status.value})")
            )
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown so coroutine cancellation still propagates instead of becoming
        // a Failure result.
        if (e is CancellationException) throw e
        // Exceptions other than cancellation are turned into results rather than rethrown; a missing
        // connection gets its own message and is not logged.
        if (e.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(endpoint, e, Strings.missing_internet_connection)
        } else {
            log.e(e) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(endpoint, e)
        }
    }
}
