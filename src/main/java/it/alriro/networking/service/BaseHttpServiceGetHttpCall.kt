/*
 * Sends one HTTP request through the service's client and turns the outcome into an HttpResult.
 * The request is built from the method, query parameters, optional body and extra headers, and
 * then authentication is applied. The response status is tested in a fixed order: 2xx is success,
 * then 401, then 403, then any other 4xx, and everything else is a server error. A 401 on a Bearer
 * call also invalidates the access token. Thrown errors become Failure results, and a missing
 * connection gets its own message without logging.
 */
package it.alriro.networking.service

import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.util.InternalAPI
import io.ktor.util.reflect.typeInfo

import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import kotlin.coroutines.cancellation.CancellationException

@OptIn(InternalAPI::class)
private suspend inline fun <reified Res> BaseHttpService.getHttpCall(
    endpoint: String,
    withAuthType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>?
): HttpResult<Res> {
    // Every Throwable but cancellation, including deserialization errors, becomes an HttpResult,
    // so this function throws nothing else.
    return try {
        httpClient.request(endpoint) {
            this.method = method
            queryParams?.forEach { (key, value) -> parameter(key, value) }
            // OutgoingContent is sent as is with no body type, so it is not serialized again. Any
            // other object is tagged with the Any type so the client serializes it. A null body
            // sends nothing.
            when (requestBody) {
                is OutgoingContent -> {
                    body = requestBody
                    bodyType = null
                }

                null -> Unit
                else -> {
                    body = requestBody
                    bodyType = typeInfo<Any>()
                }
            }

            additionalHeaders?.forEach { (key, value) -> headers.append(key, value) }
            // Auth is applied last in the builder, after query parameters, body and extra headers
            // are set.
            withAuthType(withAuthType)
        }.let { response ->
            when {
                // The half-open range covers 200 through 299, so a 204 response is still a
                // success.
                response.status.value in (HttpStatusCode.OK.value..<HttpStatusCode.MultipleChoices.value) -> {
                    // Unit responses skip body deserialization
                    if (Res::class == Unit::class) {
                        HttpResult.Success(Unit as Res)
                    } else {
                        HttpResult.Success(response.call.bodyNullable(typeInfo<Res>()) as Res)
                    }
                }

                // 401 and 403 are tested before the general 4xx range, so they never reach that
                // branch.
                response.status == HttpStatusCode.Unauthorized -> {
                    if (withAuthType is BaseHttpService.AuthType.Bearer) {
                        // The token is invalidated before the result is returned, and the caller
                        // gets the session-expired message instead of the response body.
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

                response.status == HttpStatusCode.Forbidden -> {
                    HttpResult.Error.Failure(
                        url = endpoint,
                        errorMessage = Strings.error_connection_forbidden
                    )
                }

                // Other 4xx codes carry the body text and the code; for example, a 404 with body
                // "missing" gives "missing (404)".
                response.status.value in (HttpStatusCode.BadRequest.value..<HttpStatusCode.InternalServerError.value) -> {
                    HttpResult.Error.ClientError(
                        url = endpoint,
                        statusCode = response.status.value,
                        errorMessage = "${response.bodyAsText()} (${response.status.value})"
                    )
                }

                else -> {
                    // This branch takes 5xx and every other status not matched above, such as a
                    // 304.
                    HttpResult.Error.ServerError(
                        url = endpoint,
                        errorMessage = "${response.bodyAsText()} (${response.status.value})"
                    )
                }
            }
        }
    } catch (t: Throwable) {
        // Rethrowing keeps coroutine cancellation working instead of turning it into a Failure.
        if (t is CancellationException) throw t
        if (t.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(
                url = endpoint,
                error = t,
                errorMessage = Strings.missing_internet_connection
            )
        } else {
            log.e(throwable = t) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(
                url = endpoint,
                error = t
            )
        }
    }
}
