/*
 * Sends one HTTP request for the app-update check through the service's shared client and turns
 * the outcome into an HttpResult carrying a CheckAppUpdateResponseDto. The request is built from
 * the endpoint, method, optional query parameters, body and headers, then the auth type is
 * applied. The status code picks the result: 2xx is parsed into the DTO, and other codes map to
 * ClientError, Failure or ServerError. Thrown exceptions become Failure results, except
 * cancellation.
 */
package it.alriro.networking.service

import io.ktor.client.call.body
import io.ktor.util.InternalAPI
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfoImpl

import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.CheckAppUpdateResponseDto

import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlin.coroutines.cancellation.CancellationException

@OptIn(ExperimentalStdlibApi::class, InternalAPI::class)
private suspend fun BaseHttpService.checkAppUpdateGet(
    endpoint: String,
    withAuthType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>?,
): HttpResult<CheckAppUpdateResponseDto> {
    // Any failure, including while reading the response body, ends up as a Failure result
    return try {
        val httpResponse =
            httpClient.request {
                this.url(endpoint)
                this.method = method
                queryParams?.forEach { (key, value) -> parameter(key, value) }
                // An OutgoingContent body is passed as is; any other object is set as the body and
                // its recorded body type is then replaced with type info built for Any.
                requestBody?.let { body ->
                    when (body) {
                        is OutgoingContent -> setBody(body)
                        else -> {
                            setBody(body)
                            var anyType: KType = typeOf<Any>()
                            var typeInfo: TypeInfo =
                                typeInfoImpl(
                                    anyType.javaType,
                                    anyType.classifier as KClass<*>,
                                    anyType,
                                )
                            bodyType = typeInfo
                        }
                    }
                }
                // Headers are appended, so a key that is already present gains another value
                // instead of being replaced.
                additionalHeaders?.forEach { (key, value) ->
                    headers.append(key, value)
                }
                // Auth is applied after the caller's headers.
                withAuthType(withAuthType)
            }
        val responseCode = httpResponse.status.value
        // Only 200 through 299 count as success, so 204 succeeds while 304 does not.
        val success = (responseCode >= HttpStatusCode.OK.value && responseCode < HttpStatusCode.MultipleChoices.value)
        if (success) {
            // If the body cannot be read as the DTO, the exception goes to the catch below and
            // becomes a Failure.
            val successResponseBody = httpResponse.body<CheckAppUpdateResponseDto>()
            HttpResult.Success(successResponseBody)
        } else {
            if (responseCode == HttpStatusCode.Unauthorized.value) {
                // A 401 on a Bearer call invalidates the access token and reports an expired
                // session without reading the body.
                if (withAuthType is BaseHttpService.AuthType.Bearer) {
                    invalidateAccessToken()
                    HttpResult.Error.ClientError<CheckAppUpdateResponseDto>(
                        url = endpoint,
                        statusCode = responseCode,
                        errorMessage = Strings.session_expired,
                    )
                } else {
                    val errorResponseBody = httpResponse.bodyAsText()
                    HttpResult.Error.ClientError<CheckAppUpdateResponseDto>(
                        url = endpoint,
                        statusCode = responseCode,
                        errorMessage = "$errorResponseBody ($responseCode)",
                    )
                }
            } else if (responseCode == HttpStatusCode.Forbidden.value) {
                // A 403 becomes a Failure with no status code, unlike the other 4xx codes.
                HttpResult.Error.Failure(
                    url = endpoint,
                    errorMessage = Strings.error_connection_forbidden,
                )
            } else if (responseCode >= HttpStatusCode.BadRequest.value && responseCode < HttpStatusCode.InternalServerError.value) {
                // Reached for 4xx codes other than 401 and 403; a 404 with body "not found" gives
                // "not found (404)".
                val errorResponseBody = httpResponse.bodyAsText()
                HttpResult.Error.ClientError<CheckAppUpdateResponseDto>(
                    url = endpoint,
                    statusCode = responseCode,
                    errorMessage = "$errorResponseBody ($responseCode)",
                )
            } else {
                // Catches 5xx and also any code under 200 or from 300 to 399, all reported as
                // ServerError.
                val errorResponseBody = httpResponse.bodyAsText()
                HttpResult.Error.ServerError<CheckAppUpdateResponseDto>(
                    url = endpoint,
                    errorMessage = "$errorResponseBody ($responseCode)",
                )
            }
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown so the calling coroutine still stops instead of getting a
        // result.
        if (e is CancellationException) throw e
        // Matched connection errors give a Failure with the missing-connection message and are not
        // logged.
        if (e.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(
                url = endpoint,
                error = e,
                errorMessage = Strings.missing_internet_connection,
            )
        } else {
            // Other exceptions are logged with the endpoint and returned as a Failure with no
            // message.
            log.e(e) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure<CheckAppUpdateResponseDto>(
                url = endpoint,
                error = e,
            )
        }
    }
}
