/*
 * Sends one HTTP request through the service's shared client and turns the outcome into an
 * HttpResult carrying a PostUserProfileDto. The request is built from the endpoint, method, query
 * parameters, optional body and extra headers, and authentication is applied per authType. The
 * response status then picks either a success or an error variant, and thrown exceptions become
 * Failure results.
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
import it.alriro.networking.dto.PostUserProfileDto
import kotlin.coroutines.cancellation.CancellationException

internal suspend inline fun BaseHttpService.postUserProfileInfoRequest(
    endpoint: String,
    authType: BaseHttpService.AuthType,
    method: HttpMethod = HttpMethod.Post,
    queryParams: Map<String, String>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>?,
): HttpResult<PostUserProfileDto> {
    // Any throwable but cancellation is turned into an HttpResult instead of propagating.
    return try {
        val response = httpClient.request {
            url(endpoint)
            this.method = method
            queryParams?.forEach { (key, value) ->
                parameter(key, value)
            }
            // A null body is skipped, so no body is set on the request.
            if (requestBody != null) {
                setBody(requestBody)
            }
            additionalHeaders?.forEach { (key, value) ->
                headers.append(key, value)
            }
            // Authentication is applied last, after the caller's headers have been appended.
            withAuthType(authType)
        }

        when {
            // Covers 200 to 299. For example, a 204 counts as success and is still deserialized
            // into PostUserProfileDto.
            response.status.value in HttpStatusCode.OK.value..<HttpStatusCode.MultipleChoices.value -> {
                HttpResult.Success(response.body<PostUserProfileDto>())
            }

            // On a 401, only Bearer auth invalidates the stored access token and reports the
            // session-expired text. Other auth types return the server body with the status, e.g.
            // "denied (401)".
            response.status.value == HttpStatusCode.Unauthorized.value -> {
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
                        errorMessage = "${response.bodyAsText()} (${response.status.value})"
                    )
                }
            }

            // A 403 becomes a Failure without a status code, not a ClientError.
            response.status.value == HttpStatusCode.Forbidden.value -> {
                HttpResult.Error.Failure(
                    url = endpoint,
                    errorMessage = Strings.error_connection_forbidden
                )
            }

            // Covers the remaining 400 to 499 codes, since 401 and 403 match earlier branches. For
            // example, a 404 yields a ClientError with the body followed by "(404)".
            response.status.value in HttpStatusCode.BadRequest.value..<HttpStatusCode.InternalServerError.value -> {
                HttpResult.Error.ClientError(
                    url = endpoint,
                    statusCode = response.status.value,
                    errorMessage = "${response.bodyAsText()} (${response.status.value})"
                )
            }

            else -> {
                // Every other status becomes a ServerError, including 5xx as well as 1xx and 3xx
                // codes.
                HttpResult.Error.ServerError(
                    url = endpoint,
                    errorMessage = "${response.bodyAsText()} (${response.status.value})"
                )
            }
        }
    } catch (exc: Throwable) {
        // Cancellation is rethrown so that coroutine cancellation still propagates to the caller.
        if (exc is CancellationException) throw exc
        // Connectivity errors get a user-facing message and are not logged. Any other exception is
        // logged together with the endpoint.
        if (exc.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(
                url = endpoint,
                error = exc,
                errorMessage = Strings.missing_internet_connection
            )
        } else {
            log.e(exc) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(
                url = endpoint,
                error = exc
            )
        }
    }
}
