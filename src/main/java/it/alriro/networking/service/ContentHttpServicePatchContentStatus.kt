/*
 * Sends a request whose reply body is never decoded, and reports only success or the kind of
 * failure as an HttpResult<Unit>. The request is built inside the HttpStatement constructor. Auth
 * is applied in a second apply block, after the body and headers are set. The response is then
 * classified by status: any 2xx is Success(Unit), a bearer 401 invalidates the access token, and
 * other error codes carry the server's text plus the code.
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
 * The function body is a single try expression, and its value is the returned HttpResult.
 */
@OptIn(InternalAPI::class)
suspend inline fun BaseHttpService.patchContentStatus(
    endpoint: String,
    withAuthType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>? = null,
    requestBody: Any? = null,
    additionalHeaders: Map<String, String>? = null,
): HttpResult<Unit> =
    try {
        val statement = HttpStatement(
            builder = HttpRequestBuilder().apply {
                url(endpoint)
                this.method = method
                queryParams?.forEach { (key, value) ->
                    parameter(key, value)
                }
                // Each setBody is followed by an explicit bodyType. OutgoingContent therefore ends
                // with no bodyType, and any other body ends with typeInfo<Any>(). A null body
                // leaves the builder untouched.
                when (requestBody) {
                    null -> Unit
                    is OutgoingContent -> {
                        setBody(requestBody)
                        bodyType = null
                    }

                    else -> {
                        setBody(requestBody)
                        bodyType = typeInfo<Any>()
                    }
                }

                additionalHeaders?.forEach { (key, value) ->
                    headers.append(key, value)
                }
            }.apply {
                // This second apply runs after the headers are appended, so withAuthType is the
                // last step on the builder.
                withAuthType(withAuthType)
            },
            client = httpClient,
        )

        statement.execute().let { response ->
            val status = response.status.value
            when {
                // ..< excludes its upper bound, so 200 through 299 count as success and the
                // response body is never read.
                status in
                    HttpStatusCode.OK.value..<HttpStatusCode.MultipleChoices.value ->
                    HttpResult.Success(data = Unit)

                // This check must stay before the 400..<500 branch, because when takes the first
                // matching condition.
                status == HttpStatusCode.Unauthorized.value -> {
                    if (withAuthType is BaseHttpService.AuthType.Bearer) {
                        invalidateAccessToken()
                        HttpResult.Error.ClientError(endpoint, status, Strings.session_expired)
                    } else {
                        // For example, a non-bearer 401 with body "expired" gives a ClientError
                        // with message "expired (401)".
                        HttpResult.Error.ClientError(
                            endpoint,
                            status,
                            "${response.bodyAsText()} ($status)",
                        )
                    }
                }
                // A 403 becomes a Failure with no status code and a fixed localized message.
                status == HttpStatusCode.Forbidden.value -> {
                    HttpResult.Error.Failure(
                        endpoint,
                        errorMessage = Strings.error_connection_forbidden,
                    )
                }

                // Only 4xx codes other than 401 and 403 reach this branch.
                status in
                    HttpStatusCode.BadRequest.value..<HttpStatusCode.InternalServerError.value ->
                    HttpResult.Error.ClientError(endpoint, status, "${response.bodyAsText()} ($status)")

                else -> HttpResult.Error.ServerError(endpoint, "${response.bodyAsText()} ($status)")
            }
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as a Failure.
        if (e is CancellationException) throw e
        // Offline errors become a plain failure with a user-facing message and are not logged;
        // every other throwable is logged here and reported as a failure, so nothing but
        // cancellation escapes this function.
        if (e.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(
                url = endpoint,
                error = e,
                errorMessage = Strings.missing_internet_connection,
            )
        } else {
            log.e(throwable = e) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(endpoint, error = e)
        }
    }
