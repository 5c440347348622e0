/*
 * Sends a single HTTP request through the service's client and turns the outcome into an
 * HttpResult instead of throwing. Status codes 200–299 become Success, and all other statuses
 * become typed errors. On a 401 from a Bearer-authenticated call, the stored access token is
 * cleared. Thrown exceptions become Failure results, except coroutine cancellation, which is
 * rethrown.
 */
package it.alriro.networking.service

import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode

import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.RequestValidationCodeResponseDto
import kotlin.coroutines.cancellation.CancellationException

private suspend inline fun <reified ResponseDto : Any> BaseHttpService.requestValidationCodePost(
    apiEndpoint: String,
    type: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>?,
    bodyPayload: Any?,
    additionalHeaders: Map<String, String>?,
): HttpResult<ResponseDto> {
    try {
        with(httpClient) {
            val request = prepareRequest {
                url(apiEndpoint)
                this.method = method
                queryParams?.forEach { this.parameter(it.key, it.value) }
                // A null payload leaves the request without a body instead of sending an empty
                // one.
                bodyPayload?.let  { this.setBody(it) }
                additionalHeaders?.forEach { (key, value) -> this.headers.append(key, value) }
                withAuthType(type)
            }

            // Network and deserialization exceptions raised from here on are handled by the catch
            // block below.
            val resp = request.execute()

            // The range excludes 300, so 200 through 299 count as success; for example, 204
            // succeeds, while 304 falls through to the error branches.
            val responseBody =
                if (resp.status.value in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value) {
                    // Special case for requests that don't return any body
                    // (in this case I put Unit in the class type)
                    if (ResponseDto::class == Unit::class) {
                        // Returning Unit directly avoids deserializing a possibly empty body, and
                        // the cast cannot fail because ResponseDto is Unit here.
                        Unit as ResponseDto
                    } else {
                        resp.body<ResponseDto>()
                    }
                } else {
                    when (resp.status.value) {
                        HttpStatusCode.Unauthorized.value -> {
                            // Only Bearer calls invalidate the token, so a 401 on other auth types
                            // returns the server's text and does not log the user out.
                            when(type){
                                is BaseHttpService.AuthType.Bearer -> {
                                    // The access token is no longer valid: the user has to log in again
                                    invalidateAccessToken()
                                    return HttpResult.Error.ClientError(
                                        apiEndpoint,
                                        resp.status.value,
                                        Strings.session_expired
                                    )
                                }
                                else -> {
                                    return HttpResult.Error.ClientError(
                                        apiEndpoint,
                                        resp.status.value,
                                        resp.bodyAsText() + " (${resp.status.value})"
                                    )
                                }
                            }
                        }
                        HttpStatusCode.Forbidden.value -> {
                            // Unlike the other error branches, this result carries no status code,
                            // only a localized message.
                            return HttpResult.Error.Failure(
                                url = apiEndpoint,
                                errorMessage = Strings.error_connection_forbidden
                            )
                        }
                        in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value -> {
                            // Statuses 401 and 403 are matched earlier, so this branch covers the
                            // rest of 400–499, for example a 404 with body "not found" gives "not
                            // found (404)".
                            return HttpResult.Error.ClientError(
                                apiEndpoint,
                                resp.status.value,
                                resp.bodyAsText() + " (${resp.status.value})"
                            )
                        }
                        else -> {
                            // This branch receives 500 and above, and also any 1xx or 3xx status,
                            // since those are neither in 200–299 nor in 400–499.
                            return HttpResult.Error.ServerError(
                                apiEndpoint,
                                resp.bodyAsText() + " (${resp.status.value})"
                            )
                        }
                    }
                }
            return HttpResult.Success(responseBody)
        }
    } catch (e: Throwable) {
        // Rethrowing keeps structured concurrency working, because wrapping cancellation in a
        // Failure would hide it from the caller's scope.
        if (e is CancellationException) throw e
        if (e.isMissingInternetConnectionError()) {
            return HttpResult.Error.Failure(
                url = apiEndpoint,
                error = e,
                errorMessage = Strings.missing_internet_connection
            )
        }
        // Connectivity failures return above without logging, so only unexpected exceptions reach
        // the log.
        log.e(e) { "Exception while calling $apiEndpoint" }
        return HttpResult.Error.Failure(
            url = apiEndpoint,
            error = e
        )
    }
}
