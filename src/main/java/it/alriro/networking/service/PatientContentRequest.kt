/*
 * Sends one request through the shared httpClient and turns the outcome into an HttpResult of
 * ContentDto. A 2xx body is decoded; other statuses map to ClientError, ServerError or Failure,
 * and thrown exceptions become Failure. A 401 on a Bearer call also invalidates the access token
 * as a side effect.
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
import it.alriro.networking.dto.ContentDto
import kotlin.coroutines.cancellation.CancellationException

/**
 * A null queryParams, requestBody or additionalHeaders skips that part of the request.
 */
suspend fun BaseHttpService.requestPatientContent(
    endpoint: String,
    authType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>?
): HttpResult<ContentDto> {
    return try {
        val response: HttpResponse = httpClient.request {
            url(endpoint)
            this.method = method
            queryParams?.forEach { (key, value) -> this.parameter(key, value) }
            requestBody?.let { setBody(it) }
            // Copiamo gli header aggiuntivi alla request
            additionalHeaders?.forEach { (key, value) -> this.headers.append(key, value) }
            this.withAuthType(authType)
        }
        val status = response.status.value
        // The range is 200 until 300, so 200 through 299 succeed; for example, a 204 still goes
        // through body decoding.
        if (status in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value) {
            HttpResult.Success<ContentDto>(
                response.body<ContentDto>()
            )
        } else {
            when (status) {
                // Only Bearer calls treat 401 as an expired session; other auth types show the
                // server body with the status appended.
                HttpStatusCode.Unauthorized.value -> when (authType) {
                    is BaseHttpService.AuthType.Bearer -> {
                        invalidateAccessToken()
                        HttpResult.Error.ClientError(endpoint, status, Strings.session_expired)
                    }
                    else -> HttpResult.Error.ClientError(
                        endpoint,
                        status,
                        "${response.bodyAsText()} ($status)"
                    )
                }
                // 403 is matched before the 400 until 500 range, so it becomes a Failure without
                // reading the body.
                HttpStatusCode.Forbidden.value -> HttpResult.Error.Failure(endpoint, errorMessage = Strings.error_connection_forbidden)
                in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value ->
                    HttpResult.Error.ClientError(endpoint, status, "${response.bodyAsText()} ($status)")
                else ->
                    HttpResult.Error.ServerError(endpoint, "${response.bodyAsText()} ($status)")
            }
        }
    } catch (e: Throwable) {
        // Rethrowing keeps coroutine cancellation propagating instead of turning it into an error
        // result.
        if (e is CancellationException) throw e
        // The catch turns every Throwable but cancellation into a Failure
        // result; only connectivity errors get the user-facing message.
        if (e.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(endpoint, error = e, errorMessage = Strings.missing_internet_connection)
        } else {
            // Only non-connectivity exceptions are logged.
            log.e(e) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(endpoint, error = e)
        }
    }
}
