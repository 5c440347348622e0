/*
 * Sends an HTTP request whose response body is not needed, and turns the outcome into an
 * HttpResult. It builds the request, runs it through the service's httpClient, then checks the
 * status in order: 2xx is success, 401 (which invalidates the access token for Bearer auth), 403,
 * any other 4xx, and everything else is a server error. Thrown exceptions become Failure results,
 * except cancellation, which is rethrown.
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

private suspend fun BaseHttpService.post(
    endpoint: String,
    withAuthType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String?>?,
    requestBody: Any? = null,
    additionalHeaders: Map<String, String>? = null
): HttpResult<Unit> {
    return try {
        val builder = HttpRequestBuilder().apply {
            url(endpoint)
            this.method = method
            // Null query values are skipped, so an entry like "page" to null adds no parameter.
            queryParams?.forEach { (key, value) ->
                if (value == null)
                    return@forEach
                parameter(key, value)
            }
            requestBody?.let { setBody(it) }
            additionalHeaders?.forEach { (key, value) ->
                headers.append(key, value)
            }
            withAuthType(withAuthType)
        }
        val response = HttpStatement(builder, httpClient).execute()

        val receivesStatus = response.status.value
        val requiredStatus = HttpStatusCode.OK.value
        // Half-open range 200 until 300: a 204 counts as success, while a 300 does not.
        if (receivesStatus in requiredStatus..<HttpStatusCode.MultipleChoices.value) {
            return HttpResult.Success(Unit)
        }

        // Checked before the general 4xx range so that 401 gets its own handling.
        if (receivesStatus == HttpStatusCode.Unauthorized.value) {
            return when (withAuthType) {
                is BaseHttpService.AuthType.Bearer -> {
                    // For Bearer auth, the access token is invalidated and a session-expired
                    // message replaces the response body text.
                    invalidateAccessToken()
                    HttpResult.Error.ClientError(
                        endpoint,
                        receivesStatus,
                        Strings.session_expired
                    )
                }

                else -> {
                    HttpResult.Error.ClientError(
                        endpoint,
                        receivesStatus,
                        "${response.bodyAsText()} ($receivesStatus)"
                    )
                }
            }
        }

        if (receivesStatus == HttpStatusCode.Forbidden.value) {
            return HttpResult.Error.Failure(
                endpoint,
                errorMessage = Strings.error_connection_forbidden
            )
        }

        // This covers 400 to 499, and 401 and 403 have already returned, so a 404 or 422 ends up
        // here.
        if (receivesStatus in HttpStatusCode.BadRequest.value..<HttpStatusCode.InternalServerError.value) {
            return HttpResult.Error.ClientError(
                endpoint,
                receivesStatus,
                "${response.bodyAsText()} ($receivesStatus)"
            )
        }

        // Reached for 500 and above, and also for 1xx and 3xx codes, which fall through every
        // earlier check.
        HttpResult.Error.ServerError(
            endpoint,
            "${response.bodyAsText()} ($receivesStatus)"
        )
    } catch (e: Throwable) {
        // Rethrown so that coroutine cancellation is not swallowed into a Failure result.
        if (e is CancellationException) throw e
        if (e.isMissingInternetConnectionError()) {
            return HttpResult.Error.Failure(
                endpoint,
                error = e,
                errorMessage = Strings.missing_internet_connection
            )
        }

        log.e(e) {
            "Exception while calling $endpoint"
        }

        HttpResult.Error.Failure(endpoint, error = e)
    }
}
