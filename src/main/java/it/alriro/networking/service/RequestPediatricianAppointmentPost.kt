/*
 * Builds one request from the caller's endpoint, method, query map, body, headers and auth mode,
 * runs it on the service's httpClient, and maps the status code to an HttpResult. A 401 under
 * Bearer auth also calls invalidateAccessToken, which changes the service's token state before the
 * result is returned.
 */
package it.alriro.networking.service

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
import kotlin.coroutines.cancellation.CancellationException

/**
 * Sends one request and maps its HTTP status to an HttpResult with no payload; every outcome,
 * including thrown exceptions other than cancellation, is returned rather than rethrown.
 */
internal suspend inline fun BaseHttpService.requestPediatricianAppointmentPost(
    endpoint: String,
    authType: BaseHttpService.AuthType = BaseHttpService.AuthType.Bearer.Default,
    method: HttpMethod,
    queryParams: Map<String, String?>? = null,
    requestBody: Any? = null,
    additionalHeaders: MutableMap<String, String>? = null,
): HttpResult<Unit> {
    try {
        val statement = HttpRequestBuilder().apply {
            url(endpoint)
            this.method = method

            // Ktor's parameter skips null values, so entries mapped to null add nothing to the
            // URL.
            queryParams?.forEach { (key, value) ->
                parameter(key, value)
            }
            if (requestBody != null) {
                setBody(requestBody)
            }
            additionalHeaders?.forEach { (key, value) -> headers.append(key, value) }
            withAuthType(authType)
        }.let { builder -> HttpStatement(builder, httpClient) }

        val response = statement.execute()

        // Success covers 200 through 299 (e.g. 204), and the body is never read in that case.
        return if (HttpStatusCode.OK.value <= response.status.value && response.status.value < HttpStatusCode.MultipleChoices.value) {
            HttpResult.Success(Unit)
        } else if (response.status.value == HttpStatusCode.Unauthorized.value) {
            // The is check matches every Bearer variant, including the default one.
            if (authType is BaseHttpService.AuthType.Bearer) {
                invalidateAccessToken()
                HttpResult.Error.ClientError(
                    endpoint,
                    response.status.value,
                    Strings.session_expired
                )
            } else {
                // Non-Bearer 401s show the server text with the code appended, e.g. "Denied
                // (401)".
                HttpResult.Error.ClientError(
                    endpoint,
                    response.status.value,
                    "${response.bodyAsText()} (${response.status.value})"
                )
            }
        } else if (response.status.value == HttpStatusCode.Forbidden.value) {
            // 403 is tested before the general 4xx range and yields a Failure with no status code
            // or exception.
            HttpResult.Error.Failure(
                endpoint,
                null,
                Strings.error_connection_forbidden
            )
        } else if (HttpStatusCode.BadRequest.value <= response.status.value && response.status.value < HttpStatusCode.InternalServerError.value) {
            HttpResult.Error.ClientError(
                endpoint,
                response.status.value,
                "${response.bodyAsText()} (${response.status.value})"
            )
        } else {
            // This branch gets every code not handled above, so 3xx redirects such as 302 end up
            // here as well as 5xx.
            HttpResult.Error.ServerError(
                endpoint,
                "${response.bodyAsText()} (${response.status.value})"
            )
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown so coroutine cancellation propagates instead of becoming a
        // Failure.
        if (e is CancellationException) throw e
        return if (e.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(endpoint, e, Strings.missing_internet_connection)
        } else {
            // Only errors other than lost connectivity are logged.
            log.e(
                e
            ) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(endpoint, e)
        }
    }
}
