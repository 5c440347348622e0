/*
 * Builds a Ktor request from the endpoint, method, query parameters, body and headers, applies
 * authentication through withAuthType, and executes it on the service's httpClient. The response
 * status is then sorted into HttpResult values. A 401 under Bearer auth also calls
 * invalidateAccessToken as a side effect.
 */
package it.alriro.networking.service

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.util.InternalAPI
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
import kotlin.coroutines.cancellation.CancellationException

/**
 * Sends one request and maps its outcome to an HttpResult, throwing only on cancellation: every
 * status and every other exception becomes a Success or an Error value.
 */
@OptIn(InternalAPI::class)
internal suspend fun BaseHttpService.postUpdateBiometricState(
    endpoint: String,
    authType: BaseHttpService.AuthType,
    method: HttpMethod = HttpMethod.Post,
    queryParams: Map<String, String>? = null,
    requestBody: Any? = null,
    additionalHeaders: Map<String, String>? = null,
): HttpResult<Unit> {
    return try {
        val httpRequestBuilder = HttpRequestBuilder().apply {

            url(endpoint)

            this.method = method

            // A null map adds no parameters; each pair is appended as a query parameter.
            queryParams?.forEach { (key, value) ->
                parameter(key, value)
            }

            // A null body leaves the request without one. OutgoingContent is sent as-is with no
            // type info, while any other object is recorded with type Any rather than its runtime
            // type.
            if (requestBody != null) {
                if (requestBody is OutgoingContent) {
                    this.setBody(requestBody)
                    this.bodyType = null
                } else {
                    this.setBody(requestBody)
                    this.bodyType = typeInfo<Any>()
                }
            }

            additionalHeaders?.forEach { (key, value) ->
                headers.append(key, value)
            }

            withAuthType(authType)
        }

        val statement = HttpStatement(httpRequestBuilder, httpClient)
        val response = statement.execute()

        val statusValue = response.status.value
        // The ranges are half-open, so 200..299 is Success and 400..499 is a client error.
        // Everything else, including 1xx, 3xx and 5xx, falls to ServerError; a 302, for example,
        // is reported as ServerError.
        when (statusValue) {
            in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value -> {
                HttpResult.Success(Unit)
            }

            in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value -> {
                if (statusValue == HttpStatusCode.Unauthorized.value) {

                    // Under Bearer auth the body is never read and a session-expired message is
                    // returned; other auth types report the body text instead.
                    if (authType is BaseHttpService.AuthType.Bearer) {
                        invalidateAccessToken()
                        HttpResult.Error.ClientError(
                            endpoint,
                            statusValue,
                            Strings.session_expired
                        )
                    } else {
                        val bodyString = response.bodyAsText()
                        HttpResult.Error.ClientError(endpoint, statusValue, "$bodyString ($statusValue)")
                    }
                } else if (statusValue == HttpStatusCode.Forbidden.value) {
                    // A 403 becomes a Failure that carries neither a throwable nor the status
                    // code.
                    HttpResult.Error.Failure(endpoint, null, Strings.error_connection_forbidden)
                } else {
                    val bodyString = response.bodyAsText()
                    // The message joins the body and the status, so body "bad" with 422 gives "bad
                    // (422)".
                    HttpResult.Error.ClientError(endpoint, statusValue, "$bodyString ($statusValue)")
                }
            }

            else -> {
                val bodyString = response.bodyAsText()
                HttpResult.Error.ServerError(endpoint, "$bodyString ($statusValue)")
            }
        }
    } catch (
        @Suppress("TooGenericExceptionCaught")
        throwable: Throwable
    ) {
        // Cancellation is rethrown so that coroutine cancellation propagates instead of turning
        // into a Failure.
        if (throwable is CancellationException) throw throwable
        // A lost connection gets a user-facing message and is not logged. Any other exception is
        // logged and then wrapped with the default message.
        if (throwable.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(endpoint, throwable, Strings.missing_internet_connection)
        } else {
            log.e(throwable) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(endpoint, throwable)
        }
    }
}
