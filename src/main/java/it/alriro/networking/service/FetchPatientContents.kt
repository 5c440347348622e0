/*
 * Sends one HTTP request through a BaseHttpService's client and turns the outcome into an
 * HttpResult holding a list of ContentDto. The request is built from the endpoint, method,
 * optional query parameters, body and headers, and the service then adds authentication. The
 * response status code picks either Success or an error variant. Thrown exceptions become Failure,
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
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo

import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.ContentDto
import kotlin.coroutines.cancellation.CancellationException

suspend inline fun fetchPatientContents(
    service: BaseHttpService,
    endpoint: String,
    withAuthType: BaseHttpService.AuthType? = null,
    method: HttpMethod,
    queryParams: Map<String, String>? = null,
    requestBody: Any? = null,
    additionalHeaders: Map<String, String>? = null
): HttpResult<List<ContentDto>> {
    return try {
        val builder = HttpRequestBuilder().apply {
            url(endpoint)
            this.method = method
            queryParams?.forEach { parameter(it.key, it.value) }
            if (requestBody != null) {
                when (requestBody) {
                    is OutgoingContent -> {
                        setBody(requestBody)
                    }
                    else -> {
                        // Bodies that are not OutgoingContent are handed over with the declared
                        // type Any, so their serialization is not driven by their runtime class.
                        setBody(requestBody, typeInfo<Any>())
                    }
                }
            }
            additionalHeaders?.forEach { headers.append(it.key, it.value) }
            // withAuthType is a member extension of the service, so it is called inside
            // with(service). A null auth type falls back to None.
            with(service) { withAuthType(withAuthType ?: BaseHttpService.AuthType.None) }
        }
        val response = HttpStatement(builder, service.httpClient).execute()
        // Branches are tried in order. Codes 200 through 299 succeed, 401 and 403 are handled
        // before the 400 to 499 range, and every other code, such as 302 or 503, reaches the
        // ServerError branch.
        return when (val statusCode = response.status.value) {
            in HttpStatusCode.OK.value..<HttpStatusCode.MultipleChoices.value -> {
                val typeInfo = typeInfo<List<ContentDto>>()
                @Suppress("UNCHECKED_CAST")
                val data: List<ContentDto> =
                    response.call.bodyNullable(typeInfo) as List<ContentDto>
                HttpResult.Success(data = data)
            }
            HttpStatusCode.Unauthorized.value -> {
                // Only a Bearer request invalidates the service's access token and reports an
                // expired session. Any other auth type reports the response body with the code
                // appended.
                when (withAuthType) {
                    is BaseHttpService.AuthType.Bearer -> {
                        service.invalidateAccessToken()
                        HttpResult.Error.ClientError(
                            url = endpoint,
                            statusCode = statusCode,
                            errorMessage = Strings.session_expired
                        )
                    }
                    else -> {
                        HttpResult.Error.ClientError(
                            url = endpoint,
                            statusCode = statusCode,
                            errorMessage = response.bodyAsText() + " (${statusCode})"
                        )
                    }
                }
            }
            HttpStatusCode.Forbidden.value -> {
                HttpResult.Error.Failure(
                    url = endpoint,
                    errorMessage = Strings.error_connection_forbidden
                )
            }
            in HttpStatusCode.BadRequest.value..<HttpStatusCode.InternalServerError.value -> {
                // Covers the 4xx codes other than 401 and 403. For example, a 404 with body
                // "missing" yields the message "missing (404)".
                HttpResult.Error.ClientError(
                    url = endpoint,
                    statusCode = statusCode,
                    errorMessage = response.bodyAsText() + " (${statusCode})"
                )
            }
            else -> HttpResult.Error.ServerError(
                url = endpoint,
                errorMessage = response.bodyAsText() + " (${statusCode})"
            )
        }
    } catch (throwable: Throwable) {
        // Rethrowing cancellation lets coroutine cancellation propagate instead of being reported
        // as a Failure.
        if (throwable is CancellationException) throw throwable
        if (throwable.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(
                url = endpoint,
                error = throwable, errorMessage = Strings.missing_internet_connection
            )
        } else {
            // Exceptions other than a missing connection are logged before being wrapped, and that
            // Failure carries no user message.
            service.log.e(throwable) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(
                url = endpoint,
                error = throwable
            )
        }
    }
}
