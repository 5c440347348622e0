/*
 * Sends one HTTP request through the service's client and turns the response or any exception into
 * an HttpResult holding a list of ContentDto. The builder gets the URL, method, query parameters,
 * body, extra headers and finally the auth type, then it is executed on httpClient. The status
 * code picks the result kind, and only 2xx responses are deserialized. Exceptions are mapped after
 * the fact, and only cancellation escapes.
 */
package it.alriro.networking.service

import io.ktor.client.call.body
import io.ktor.util.InternalAPI
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.ContentDto
import kotlin.coroutines.cancellation.CancellationException

/**
 * Every exception but cancellation, including a body that fails to deserialize, becomes a Failure
 * instead of being thrown.
 */
@OptIn(InternalAPI::class)
suspend inline fun BaseHttpService.getContentsRequest(
    endpoint: String,
    withAuthType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>? = null,
    requestBody: Any? = null,
    additionalHeaders: Map<String, String>? = null,
): HttpResult<List<ContentDto>> =
    try {
        val httpResponse =
            HttpStatement(
                HttpRequestBuilder().apply {
                    url(endpoint)
                    this.method = method
                    queryParams?.forEach { (key, value) ->
                        parameter(key, value)
                    }
                    // OutgoingContent is already encoded, so it is put on the builder as-is with
                    // no body type, which keeps any serializer from processing it again; any other
                    // value goes through setBody.
                    requestBody?.also {
                        if (it is OutgoingContent) {
                            body = it
                            bodyType = null
                        } else {
                            setBody(it)
                        }
                    }
                    additionalHeaders?.forEach { (key, value) ->
                        headers.append(key, value)
                    }
                    // Auth is applied last, after the caller's extra headers have been appended.
                    this.withAuthType(withAuthType)
                },
                httpClient,
            ).execute()
        // Branches are tried in order, so 401 and 403 never reach the 4xx range; for example 404
        // gives ClientError, while 302 or 503 fall to else and give ServerError.
        when (httpResponse.status.value) {
            in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value -> {
                // If deserialization throws, the catch below returns a Failure.
                HttpResult.Success(httpResponse.body<List<ContentDto>>())
            }
            HttpStatusCode.Unauthorized.value -> {
                // For Bearer auth the stored access token is invalidated and a session-expired
                // message is returned without reading the response body.
                if (withAuthType is BaseHttpService.AuthType.Bearer) {
                    invalidateAccessToken()
                    HttpResult.Error.ClientError(
                        url = endpoint,
                        statusCode = httpResponse.status.value,
                        errorMessage = Strings.session_expired,
                    )
                } else {
                    // The message is the body text with the code appended, for example "denied
                    // (401)".
                    HttpResult.Error.ClientError(
                        url = endpoint,
                        statusCode = httpResponse.status.value,
                        errorMessage = "${httpResponse.bodyAsText()} (${httpResponse.status.value})",
                    )
                }
            }
            // Unlike other 4xx codes, this result carries no status code.
            HttpStatusCode.Forbidden.value -> {
                HttpResult.Error.Failure(
                    url = endpoint,
                    errorMessage = Strings.error_connection_forbidden,
                )
            }
            in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value ->
                HttpResult.Error.ClientError(
                    url = endpoint,
                    statusCode = httpResponse.status.value,
                    errorMessage = "${httpResponse.bodyAsText()} (${httpResponse.status.value})",
                )
            else ->
                HttpResult.Error.ServerError(
                    url = endpoint,
                    errorMessage = "${httpResponse.bodyAsText()} (${httpResponse.status.value})",
                )
        }
    } catch (t: Throwable) {
        // Rethrowing lets coroutine cancellation propagate instead of becoming a Failure.
        if (t is CancellationException) throw t
        // Connectivity errors get a localized message and are not logged.
        if (t.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(
                url = endpoint,
                error = t,
                errorMessage = Strings.missing_internet_connection,
            )
        } else {
            log.e(t) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(
                url = endpoint,
                error = t,
            )
        }
    }
