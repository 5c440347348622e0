/*
 * Builds one HTTP request from the endpoint, method, optional query parameters, body and extra
 * headers, applies the given auth type, runs it on the service's client and turns the outcome into
 * an HttpResult holding a FindPediatricianListResponseDto on success. Non-2xx statuses become
 * ClientError, ServerError or Failure. A 401 under bearer auth also calls invalidateAccessToken.
 * Thrown exceptions other than cancellation become Failure results, which are logged unless they
 * signal missing connectivity.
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
import it.alriro.networking.dto.FindPediatricianListResponseDto
import kotlin.coroutines.cancellation.CancellationException

internal suspend inline fun executeFindPediatriciansByProvince(
    httpService: BaseHttpService,
    endpoint: String,
    withAuthType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>?
): HttpResult<FindPediatricianListResponseDto> {
    try {
        // Inside this block, httpClient, withAuthType(...), invalidateAccessToken and log are
        // resolved against httpService.
        with(httpService) {
            val request = HttpRequestBuilder().apply {
                url(endpoint)
                this.method = method
                queryParams?.forEach { (key, value) -> parameter(key, value) }
                requestBody?.let { setBody(it) }
                additionalHeaders?.forEach { (key, value) -> headers.append(key, value) }
                // Auth is applied after the caller's headers have been appended.
                withAuthType(withAuthType)
            }
            val response = HttpStatement(request, httpClient).execute()

            // Branches are tried in order, so 401 and 403 are caught before the 400..499 range:
            // 204 gives Success, 404 gives ClientError, and 500, 302 or 101 fall through to
            // ServerError.
            return when (response.status.value) {
                in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value -> {
                    HttpResult.Success(
                        response.body<FindPediatricianListResponseDto>()
                    )
                }
                HttpStatusCode.Unauthorized.value -> {
                    // Only bearer auth turns a 401 into the session-expired message. Other auth
                    // types echo the response body and status.
                    if (withAuthType is BaseHttpService.AuthType.Bearer) {
                        invalidateAccessToken()
                        HttpResult.Error.ClientError(
                            endpoint,
                            response.status.value,
                            Strings.session_expired
                        )
                    } else {
                        HttpResult.Error.ClientError(
                            endpoint,
                            response.status.value,
                            "${response.bodyAsText()} (${response.status.value})"
                        )
                    }
                }
                // A 403 becomes a Failure with a fixed message and carries no status code.
                HttpStatusCode.Forbidden.value -> {
                    HttpResult.Error.Failure(
                        endpoint,
                        errorMessage = Strings.error_connection_forbidden
                    )
                }
                in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value -> {
                    HttpResult.Error.ClientError(
                        endpoint,
                        response.status.value,
                        "${response.bodyAsText()} (${response.status.value})"
                    )
                }
                else -> {
                    HttpResult.Error.ServerError(
                        endpoint,
                        "${response.bodyAsText()} (${response.status.value})"
                    )
                }
            }
        }
    } catch (e: Throwable) {
        // Rethrowing keeps coroutine cancellation propagating instead of reporting it as a
        // Failure.
        if (e is CancellationException) throw e
        // Connectivity errors return early without being logged.
        if (e.isMissingInternetConnectionError()) {
            return HttpResult.Error.Failure(endpoint, e, Strings.missing_internet_connection)
        }
        httpService.log.e(
            throwable = e,
            message = {
                "Exception while calling $endpoint"
            }
        )
        // Any other throwable ends here, including a failure to deserialize the success body.
        return HttpResult.Error.Failure(endpoint, e)
    }
}
