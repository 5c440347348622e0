/*
 * Builds one HTTP request on the service's client, sends it, and returns the outcome as an
 * HttpResult instead of throwing. The builder gets the URL, method, query parameters, body and
 * extra headers, and withAuthType is applied last. The response status then picks Success,
 * ClientError, Failure or ServerError.
 */
package it.alriro.networking.service

import io.ktor.client.call.body
import io.ktor.util.InternalAPI
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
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

typealias QueryParams = Map<String, String>
typealias Headers = Map<String, String>

/**
 * Res is reified so that the Unit check and response.body() know the target type at run time.
 */
@OptIn(InternalAPI::class)
suspend inline fun <reified Res> BaseHttpService.httpCall(
    endpoint: String,
    withAuthType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: QueryParams? = null,
    requestBody: Any? = null,
    additionalHeaders: Headers? = null
): HttpResult<Res> {
    return try {
        val requestBuilder = HttpRequestBuilder().apply {
            url(endpoint)
            this.method = method

            queryParams?.forEach { (key, value) ->
                parameter(key, value)
            }

            if (requestBody != null) {
                // OutgoingContent is already a ready-to-send body, so no type info is attached;
                // any other object gets type info so the client can convert it.
                if (requestBody is OutgoingContent) {
                    body = requestBody
                    bodyType = null
                } else {
                    body = requestBody
                    bodyType = typeInfo<Any>()
                }
            }

            additionalHeaders?.forEach { (key, value) ->
                headers.append(key, value)
            }

            withAuthType(withAuthType)
        }

        val response = HttpStatement(requestBuilder, httpClient).execute()
        val status = response.status.value

        // Branches are tried top to bottom, so 401 and 403 are caught before the 400 until 500
        // range. Any status outside 200..299 and 400..499, such as 302 or 503, falls to else and
        // becomes a ServerError.
        when (status) {
            in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value -> {
                // For Unit the body is never read, so an empty 204 reply still succeeds.
                if (Res::class == Unit::class) {
                    @Suppress("UNCHECKED_CAST")
                    HttpResult.Success(Unit as Res)
                } else {
                    HttpResult.Success(response.body())
                }
            }

            HttpStatusCode.Unauthorized.value -> {
                // Only Bearer calls treat 401 as an expired session; other auth types return the
                // body text with the status appended, as in "message (401)".
                if (withAuthType is BaseHttpService.AuthType.Bearer) {
                    invalidateAccessToken()
                    val message = Strings.session_expired
                    HttpResult.Error.ClientError(endpoint, status, message)
                } else {
                    val message = response.bodyAsText()
                    HttpResult.Error.ClientError(endpoint, status, errorMessage = "$message ($status)")
                }
            }

            HttpStatusCode.Forbidden.value -> {
                val message = Strings.error_connection_forbidden
                HttpResult.Error.Failure(endpoint, errorMessage = message)
            }

            in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value -> {
                val message = response.bodyAsText()
                HttpResult.Error.ClientError(endpoint, status, errorMessage = "$message ($status)")
            }

            else -> {
                val message = response.bodyAsText()
                HttpResult.Error.ServerError(endpoint, errorMessage = "$message ($status)")
            }
        }
    } catch (throwable: Throwable) {
        // Rethrowing keeps coroutine cancellation working instead of turning it into a Failure.
        if (throwable is CancellationException) throw throwable
        // Lost connectivity gets a user-facing message and is not logged; other errors are logged
        // and carry no message.
        if (throwable.isMissingInternetConnectionError()) {
            val message = Strings.missing_internet_connection
            HttpResult.Error.Failure(endpoint, throwable, message)
        } else {
            log.e(throwable) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(endpoint, throwable)
        }
    }
}
