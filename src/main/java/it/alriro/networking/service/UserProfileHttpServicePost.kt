/*
 * Sends one request and decodes a 2xx reply into whatever type T the caller names, returning it
 * inside an HttpResult<T>. T is reified because the function is inline, which lets it both compare
 * T with Unit and pass T to body. The request is prepared with prepareRequest and only goes out
 * when execute runs. Statuses are then mapped to Success, ClientError, Failure or ServerError,
 * with a bearer 401 also invalidating the access token.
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
import io.ktor.http.content.OutgoingContent
import io.ktor.util.InternalAPI
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import kotlin.coroutines.cancellation.CancellationException

/**
 * For example, post<Unit> skips the body on 2xx, while a DTO type argument decodes it. A decoding
 * error then comes back as a Failure.
 */
@OptIn(InternalAPI::class)
suspend inline fun <reified T : Any> BaseHttpService.post(
    endpoint: String,
    withAuthType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>?,
): HttpResult<T> {
    // Every Throwable but cancellation, including serialization errors from body<T>(), becomes a
    // Failure, so callers never see any other exception from this call.
    return try {
        // prepareRequest only builds the statement; nothing goes over the network until execute
        // below.
        val statement =
            httpClient.prepareRequest {
                url(endpoint)
                this.method = method
                queryParams?.forEach { (key, value) -> parameter(key, value) }
                // OutgoingContent is assigned directly with no bodyType. Other bodies go through
                // setBody, which here sees the static type Any because requestBody is Any?.
                requestBody?.let { body ->
                    if (body is OutgoingContent) {
                        this.body = body
                        bodyType = null
                    } else {
                        setBody(body)
                    }
                }
                additionalHeaders?.forEach { (key, value) -> headers.append(key, value) }
                // Auth is applied last, after the caller's headers are appended.
                withAuthType(withAuthType)
            }

        val response = statement.execute()

        // MultipleChoices.value - 1 makes the first range 200..299 inclusive. 401 and 403 are
        // matched before the 4xx range.
        when (response.status.value) {
            in HttpStatusCode.OK.value..HttpStatusCode.MultipleChoices.value - 1 -> {
                // a Unit result is returned without reading the response body
                if (T::class == Unit::class) {
                    // The cast is unchecked but holds, because this branch only runs when T is
                    // Unit.
                    HttpResult.Success(Unit as T)
                } else {
                    // A decoding error throws into the catch and becomes a logged Failure.
                    HttpResult.Success(response.body<T>())
                }
            }

            HttpStatusCode.Unauthorized.value -> {
                when (withAuthType) {
                    is BaseHttpService.AuthType.Bearer -> {
                        // invalid access token
                        invalidateAccessToken()
                        HttpResult.Error.ClientError(
                            endpoint,
                            response.status.value,
                            Strings.session_expired,
                        )
                    }

                    else -> {
                        // Other auth types keep the server's text with the code. For example, a
                        // body of "locked" gives "locked (401)".
                        HttpResult.Error.ClientError(
                            endpoint,
                            response.status.value,
                            "${response.bodyAsText()} (${response.status.value})",
                        )
                    }
                }
            }

            HttpStatusCode.Forbidden.value -> {
                // A 403 becomes a Failure with a fixed message and no status code.
                HttpResult.Error.Failure(
                    endpoint,
                    errorMessage = Strings.error_connection_forbidden,
                )
            }

            in HttpStatusCode.BadRequest.value..HttpStatusCode.InternalServerError.value - 1 -> {
                // This branch covers 400..499 except 401 and 403.
                HttpResult.Error.ClientError(
                    endpoint,
                    response.status.value,
                    "${response.bodyAsText()} (${response.status.value})",
                )
            }

            else -> {
                // Anything else becomes ServerError, whether 5xx or an unmatched 1xx or 3xx code.
                HttpResult.Error.ServerError(
                    endpoint, "${response.bodyAsText()} (${response.status.value})",
                )
            }
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown so the coroutine can stop.
        if (e is CancellationException) throw e

        // Offline errors return early with the localized message and are not logged.
        if (e.isMissingInternetConnectionError()) {
            return HttpResult.Error.Failure(
                endpoint,
                e,
                Strings.missing_internet_connection,
            )
        }

        log.e(e) { "Exception while calling $endpoint" }

        // This value is returned through the outer return try, with the default Failure message.
        HttpResult.Error.Failure(endpoint, e)
    }
}
