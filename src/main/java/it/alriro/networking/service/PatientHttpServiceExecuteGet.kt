/*
 * Runs one request through httpClient.request and returns an HttpResult holding a
 * FindPatientResponseDto. A non-null body is handed to setBody with the static type Any, and auth
 * is applied after the headers. Status codes are mapped in a fixed order: 2xx is decoded, 401 and
 * 403 are handled next, other 4xx codes become ClientError and the rest become ServerError.
 * Offline errors and other throwables are told apart in the catch block.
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
import it.alriro.networking.dto.FindPatientResponseDto
import it.alriro.networking.service.BaseHttpService.AuthType
import kotlin.coroutines.cancellation.CancellationException

/**
 * Sends one request and maps its status to an HttpResult; the method is passed in, so this is not
 * limited to GET. Any Throwable but cancellation becomes a Failure, never rethrown.
 */
internal suspend inline fun BaseHttpService.executeGet(
    endpoint: String,
    withAuthType: AuthType = AuthType.Bearer.Default,
    method: HttpMethod,
    queryParams: Map<String, String>? = null,
    requestBody: Any? = null,
    additionalHeaders: Map<String, String>? = null
): HttpResult<FindPatientResponseDto> {
    // The try is the returned value; branches that return explicitly leave the function with that
    // same result.
    return try {
        // The default auth type is AuthType.Bearer.Default. A 401 here therefore invalidates the
        // access token unless the caller passes a non-bearer type.
        val response: HttpResponse = httpClient.request {
            url(endpoint)
            this.method = method
            queryParams?.forEach { (key, value) ->
                parameter(key, value)
            }
            // A null body is skipped; otherwise setBody<Any> records the static type Any.
            requestBody?.let {
                setBody<Any>(it)
            }

            additionalHeaders?.forEach { (key, value) ->
                headers.append(key, value)
            }

            withAuthType(withAuthType)
        }
        val code = response.status.value
        // Order matters here: 401 and 403 are matched before the general 4xx range.
        when (code) {
            in HttpStatusCode.OK.value..<HttpStatusCode.MultipleChoices.value -> {
                // If decoding fails, the exception goes to the catch and becomes a logged Failure.
                val body = response.body<FindPatientResponseDto>()
                return HttpResult.Success(body)

            }

            HttpStatusCode.Unauthorized.value -> {

                if (withAuthType is AuthType.Bearer) {
                    invalidateAccessToken()
                    return HttpResult.Error.ClientError(
                        endpoint, code,
                        Strings.session_expired
                    )
                } else {
                    // A non-bearer 401 keeps the server's text. For example, a body of "no key"
                    // gives "no key (401)".
                    return HttpResult.Error.ClientError(
                        endpoint, code,
                        response.bodyAsText() + " ($code)"
                    )
                }
            }

            HttpStatusCode.Forbidden.value -> {
                // A 403 is a Failure with a null error and a fixed message.
                return HttpResult.Error.Failure(
                    endpoint, null,
                    Strings.error_connection_forbidden
                )
            }

            in HttpStatusCode.BadRequest.value..<HttpStatusCode.InternalServerError.value -> {
                return HttpResult.Error.ClientError(
                    endpoint, code,
                    response.bodyAsText() + " ($code)"
                )
            }

            else -> {
                // This branch catches 5xx and any other status not matched above, such as 3xx.
                return HttpResult.Error.ServerError(
                    endpoint,
                    response.bodyAsText() + " ($code)"
                )
            }
        }
    } catch (t: Throwable) {
        // Cancellation must escape so the caller's coroutine can stop.
        if (t is CancellationException) throw t
        // Offline errors are returned unlogged with the localized message; all other errors are
        // logged first.
        if (t.isMissingInternetConnectionError())
            HttpResult.Error.Failure(endpoint, t, Strings.missing_internet_connection)
        else {
            log.e(t) { "Exception while calling $endpoint" }

            HttpResult.Error.Failure(endpoint, t)
        }
    }
}
