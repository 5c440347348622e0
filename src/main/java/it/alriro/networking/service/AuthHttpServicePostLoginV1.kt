/*
 * Sends one login request built from the caller's URL, method, query parameters, body and headers,
 * and turns the reply into an HttpResult holding a LoginV1ResponseDto. The request is assembled in
 * an HttpRequestBuilder with auth applied last, then an HttpStatement runs it on the shared
 * httpClient. The status code picks the result: any 2xx decodes the body, 401 and 403 have fixed
 * handling, other 4xx codes become ClientError and everything else becomes ServerError. Any
 * exception other than cancellation becomes a Failure, so the function only throws when cancelled.
 */
package it.alriro.networking.service

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.util.InternalAPI
import io.ktor.util.reflect.typeInfo
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.LoginV1ResponseDto
import kotlin.coroutines.cancellation.CancellationException

/**
 * Login endpoint V1.
 *
 * @param endpoint The API path.
 * @param withAuthType The authentication type to use for the request.
 * @param method The HTTP method to use for the request.
 * @param queryParams The query parameters to include in the request.
 * @param requestBody The request body to include in the request.
 * @param additionalHeaders Additional headers to include in the request.
 * @return The HTTP result of the API call.
 */
@OptIn(InternalAPI::class)
@Suppress("TooGenericExceptionCaught")
suspend fun BaseHttpService.postLoginV1(
    endpoint: String,
    withAuthType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>? = null,
    requestBody: Any? = null,
    additionalHeaders: Map<String, String>? = null,
): HttpResult<LoginV1ResponseDto> {
    // The whole try/catch is the returned expression; only the bearer 401 branch leaves early with
    // its own return.
    return try {
        val requestBuilder = HttpRequestBuilder().apply {
            url(endpoint)
            this.method = method
            // Each map entry becomes one query parameter; a null map adds none.
            queryParams?.forEach { (key, value) -> parameter(key, value) }
            // OutgoingContent is already encoded, so its bodyType is cleared and it is sent as it
            // is. Any other non-null body is tagged with the static type Any for the client's
            // serialization. A null body leaves the builder's default body untouched.
            when (requestBody) {
                null -> {}
                is OutgoingContent -> {
                    body = requestBody
                    bodyType = null
                }
                else -> {
                    body = requestBody
                    bodyType = typeInfo<Any>()
                }
            }
            // headers.append adds the value alongside any existing value under the same name
            // instead of replacing it.
            additionalHeaders?.forEach { (key, value) -> headers.append(key, value) }
            // Auth is applied after the caller's headers, so whatever withAuthType sets on the
            // builder comes last.
            withAuthType(withAuthType)
        }
        val httpStatement = HttpStatement(requestBuilder, httpClient)
        val response: HttpResponse = httpStatement.execute()
        // Branches are tried in order, so 401 and 403 are matched before the wider 400 until 500
        // range further down.
        when (response.status.value) {
            in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value -> {
                // A null decoded body throws here. The outer catch then logs it and returns a
                // Failure instead of a Success.
                HttpResult.Success(
                    data = response.call.bodyNullable(typeInfo<LoginV1ResponseDto>()) as LoginV1ResponseDto?
                        ?: throw NullPointerException("null cannot be cast to non-null type it.alriro.networking.dto.LoginV1ResponseDto"),
                )
            }

            // With bearer auth the stored access token is invalidated, and the fixed
            // session-expired text replaces the server's body.
            HttpStatusCode.Unauthorized.value -> {
                if (withAuthType is BaseHttpService.AuthType.Bearer) {
                    invalidateAccessToken()
                    return HttpResult.Error.ClientError(
                        url = endpoint,
                        statusCode = response.status.value,
                        errorMessage = Strings.session_expired,
                    )
                }
                // Other auth types keep the server's text with the code appended. For example, a
                // body of "Bad credentials" gives "Bad credentials (401)".
                val errorMsg = "${response.bodyAsText()} (${response.status.value})"
                HttpResult.Error.ClientError(
                    url = endpoint,
                    statusCode = response.status.value,
                    errorMessage = errorMsg,
                )
            }

            // A 403 is reported as a Failure with no throwable and a fixed message, not as a
            // ClientError with a status code.
            HttpStatusCode.Forbidden.value -> {
                val errorMsg = Strings.error_connection_forbidden
                HttpResult.Error.Failure(
                    url = endpoint,
                    error = null,
                    errorMessage = errorMsg,
                )
            }

            in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value -> {
                // Only the remaining 4xx codes reach this branch. For example, a 404 with body
                // "Not found" gives a ClientError with message "Not found (404)".
                val errorMsg = "${response.bodyAsText()} (${response.status.value})"
                HttpResult.Error.ClientError(
                    url = endpoint,
                    statusCode = response.status.value,
                    errorMessage = errorMsg,
                )
            }

            else -> {
                // Anything left over becomes a ServerError. That covers 5xx and also any 1xx or
                // 3xx code that reaches this point. Only the message carries the code.
                val errorMsg = "${response.bodyAsText()} (${response.status.value})"
                HttpResult.Error.ServerError(
                    url = endpoint,
                    errorMessage = errorMsg,
                )
            }
        }
    } catch (e: Throwable) {
        // Rethrowing cancellation keeps coroutine cancellation working, because catching Throwable
        // would otherwise swallow it.
        if (e is CancellationException) throw e
        // Connectivity errors get a localized message and are not logged; every other throwable is
        // logged and returned with the default message.
        if (e.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(
                url = endpoint,
                error = e,
                errorMessage = Strings.missing_internet_connection,
            )
        } else {
            log.e(e) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(
                url = endpoint,
                error = e,
            )
        }
    }
}
