/*
 * Sends one HTTP request through httpClient and maps the response status to an HttpResult. A fresh
 * HttpRequestBuilder gets the URL, method, query parameters, optional body and extra headers, then
 * withAuthType applies authentication before the statement runs. A 2xx status yields Success, and
 * 401 and 403 get their own handling. Other 4xx codes become ClientError, and any remaining status
 * becomes ServerError. Thrown errors other than cancellation come back as Failure instead of
 * propagating.
 */
package it.alriro.networking.service

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.util.InternalAPI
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

/**
 * The opt-in covers the direct assignment of body and bodyType on the builder below.
 */
@OptIn(InternalAPI::class)
internal suspend inline fun <reified T: Any?> BaseHttpService.deleteHttpCall(
    endpoint: String,
    withAuthType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>? = null,
    requestBody: Any? = null,
    additionalHeaders: Map<String, String>? = null
): HttpResult<T> {
    try {
        val requestBuilder = HttpRequestBuilder().apply {
            url(endpoint)
            this.method = method
            queryParams?.let {
                it.forEach { (key, value) ->
                    parameter(key, value)
                }
            }
            requestBody?.let { body ->
                if(body is OutgoingContent) {
                    // OutgoingContent is already encoded, so a null bodyType sends it without
                    // serialization.
                    this.body = body
                    bodyType = null
                } else {
                    this.body = body
                    // Any other object is declared as Any, so serialization works from its runtime
                    // value rather than a static type.
                    bodyType = typeInfo<Any>()
                }
            }
            additionalHeaders?.forEach { (key, value) -> headers.append(key, value) }
            withAuthType(withAuthType)
        }

        val response = HttpStatement(builder = requestBuilder, client = httpClient).execute()
        val responseCode = response.status.value
        // The range is 200 to 299, because until excludes 300; for example, 204 counts as success.
        return if (responseCode in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value) {
            // When the caller asks for Unit, the body is never read, so an empty reply does not
            // fail deserialization.
            if (T::class == Unit::class) {
                HttpResult.Success(Unit as T)
            } else {
                HttpResult.Success(response.call.bodyNullable(typeInfo<T>()) as T)
            }
        } else if (responseCode == HttpStatusCode.Unauthorized.value) {
            // Only Bearer auth invalidates the access token; other auth types report the server's
            // body text plus the code.
            return when (withAuthType) {
                is BaseHttpService.AuthType.Bearer -> {
                    invalidateAccessToken()
                    HttpResult.Error.ClientError(endpoint, responseCode, Strings.session_expired)
                }
                else -> HttpResult.Error.ClientError(
                    endpoint, responseCode, "${response.bodyAsText()} ($responseCode)"
                )
            }
        } else if (responseCode == HttpStatusCode.Forbidden.value) {
            return HttpResult.Error.Failure(
                endpoint, errorMessage = Strings.error_connection_forbidden
            )
        } else if (responseCode < HttpStatusCode.InternalServerError.value &&
            responseCode >= HttpStatusCode.BadRequest.value
        ) {
            HttpResult.Error.ClientError(
                endpoint, responseCode, "${response.bodyAsText()} ($responseCode)"
            )
        } else {
            // This is reached for 1xx, 3xx and 5xx, so a 302 is also reported as a ServerError.
            HttpResult.Error.ServerError(
                endpoint, "${response.bodyAsText()} ($responseCode)"
            )
        }
    } catch (throwable: Throwable) {
        // Cancellation is rethrown. Lost connectivity becomes a user-facing Failure without
        // logging; every other throwable is logged and returned as Failure.
        if (throwable is CancellationException) throw throwable
        // A lost connection keeps the throwable but gets a localized message instead of being
        // logged.
        return if(throwable.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(
                endpoint, throwable, Strings.missing_internet_connection
            )
        } else {
            log.e(throwable) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(endpoint, throwable)
        }
    }
}
