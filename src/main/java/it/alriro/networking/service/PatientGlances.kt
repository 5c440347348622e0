/*
 * Sends one HTTP request through the service's client and turns the response into an HttpResult
 * holding a list of patient glance DTOs. The request is built in a fixed order: URL and method,
 * query parameters, an optional body, extra headers, then the chosen auth type. The status code
 * picks the result: 2xx decodes the list, 401 with bearer auth invalidates the access token, 403
 * and other 4xx become errors, and anything else counts as a server error.
 */
package it.alriro.networking.service

import io.ktor.client.request.parameter
import io.ktor.util.InternalAPI
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo

import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.PatientGlanceDto
import kotlin.coroutines.cancellation.CancellationException

@OptIn(InternalAPI::class)
suspend fun <T> BaseHttpService.fetchPatientGlances(
    endpoint: String,
    withAuthType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>? = null,
    requestBody: T? = null,
    additionalHeaders: Map<String, String>? = null
): HttpResult<List<PatientGlanceDto>> {
    // Only cancellation escapes this function; every other throw becomes HttpResult.Error.Failure.
    return try {
        val statement: HttpStatement = httpClient.prepareRequest {
            url(endpoint)
            this.method = method

            // A null map adds no parameters; each pair becomes one query parameter.
            queryParams?.forEach { (key, value) ->
                parameter(key, value)
            }

            // A null body sends no body at all.
            requestBody?.let { body ->
                when (body) {
                    is OutgoingContent -> {
                        setBody(body)
                        bodyType = null // Forza tipo null, Ktor riconosce OutgoingContent
                    }
                    else -> {
                        setBody(body)
                        bodyType = typeInfo<Any>()
                    }
                }
            }

            // Headers are appended, so a name already set keeps its earlier values as well.
            additionalHeaders?.forEach { (key, value) ->
                headers.append(key, value)
            }

            withAuthType(withAuthType)
        }

        val httpResponse: HttpResponse = statement.execute()

        when {
            // The range stops before 300, so it covers 200–299; a 204 also takes this branch and
            // must still decode.
            httpResponse.status.value in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value -> {
                // A null body throws here, and the catch below turns it into a Failure rather than
                // a Success.
                @Suppress("UNCHECKED_CAST")
                val data: List<PatientGlanceDto> =
                    (httpResponse.call.bodyNullable(typeInfo<List<PatientGlanceDto>>())
                        ?: throw NullPointerException("null cannot be cast to non-null type kotlin.collections.List<it.alriro.networking.dto.PatientGlanceDto>")) as List<PatientGlanceDto>
                HttpResult.Success(data)
            }
            // 401 is tested before the general 4xx range, so it never reaches that branch.
            httpResponse.status.value == HttpStatusCode.Unauthorized.value -> {
                when (withAuthType) {
                    is BaseHttpService.AuthType.Bearer -> {
                        // With bearer auth the token is invalidated and a fixed session-expired
                        // text replaces the server body.
                        invalidateAccessToken()
                        HttpResult.Error.ClientError(endpoint, httpResponse.status.value, Strings.session_expired)
                    }
                    else -> HttpResult.Error.ClientError(
                        endpoint,
                        httpResponse.status.value,
                        "${httpResponse.bodyAsText()} (${httpResponse.status.value})"
                    )
                }
            }
            // 403 becomes a Failure with no throwable and a fixed message, not a ClientError.
            httpResponse.status.value == HttpStatusCode.Forbidden.value -> {
                HttpResult.Error.Failure(endpoint, null, Strings.error_connection_forbidden)
            }
            // Covers 400–499 except 401 and 403, e.g. 404 or 422.
            httpResponse.status.value in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value -> {
                HttpResult.Error.ClientError(
                    endpoint,
                    httpResponse.status.value,
                    "${httpResponse.bodyAsText()} (${httpResponse.status.value})"
                )
            }
            else -> {
                // Everything left ends here, including 1xx and 3xx such as 302, not only 5xx.
                HttpResult.Error.ServerError(
                    endpoint,
                    "${httpResponse.bodyAsText()} (${httpResponse.status.value})"
                )
            }
        }
    } catch (ex: Throwable) {
        if (ex is CancellationException) throw ex
        // A missing connection gets a localized message and is not logged; other errors are logged
        // first.
        if (ex.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(endpoint, ex, Strings.missing_internet_connection)
        } else {
            log.e(ex) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(endpoint, ex)
        }
    }
}
