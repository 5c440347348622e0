package it.alriro.networking.service

import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent

import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult

import kotlinx.coroutines.coroutineScope

internal class ContentHttpService : BaseHttpService() {

    @Suppress("LongMethod")
    suspend inline fun <reified T> getSpecialMessages(
        endpoint: String,
        withAuthType: AuthType,
        method: HttpMethod,
        queryParams: Map<String, String>?,
        requestBody: Any?,
        additionalHeaders: Map<String, String>?
    ): HttpResult<T> {
        return coroutineScope {
            try {
                val client = httpClient
                val requestBuilder = HttpRequestBuilder().apply {
                    url(endpoint)
                    this.method = method
                    queryParams?.forEach {
                        parameter(it.key, it.value)
                    }
                    if (requestBody != null) {
                        // Both branches pass the body unchanged to setBody.
                        if (requestBody is OutgoingContent) {
                            setBody(requestBody)
                        } else {
                            setBody(requestBody)
                        }
                    }
                    additionalHeaders?.forEach {
                        headers.append(it.key, it.value)
                    }
                    // Runs after the caller's headers are appended, so the auth step applies last.
                    withAuthType(withAuthType)
                }
                val response: HttpResponse = client.request(requestBuilder)
                val statusCode = response.status.value
                when {
                    // Only 200 to 299 count as success; 3xx responses fall through to the
                    // server-error branch at the end.
                    statusCode in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value -> {
                        // A Unit result type carries no body to deserialize
                        val result: T = if (T::class == Unit::class) Unit as T else response.body()
                        HttpResult.Success(result)
                    }

                    // A 401 with a Bearer token invalidates the access token so a later call
                    // cannot reuse it, and reports the localized session-expired text instead of
                    // the server body.
                    statusCode == HttpStatusCode.Unauthorized.value -> {
                        when (withAuthType) {
                            is AuthType.Bearer -> {
                                invalidateAccessToken()
                                HttpResult.Error.ClientError(
                                    endpoint = endpoint,
                                    errorCode = statusCode,
                                    errorMessage = Strings.session_expired
                                )
                            }

                            else -> {
                                HttpResult.Error.ClientError(
                                    endpoint = endpoint,
                                    errorCode = statusCode,
                                    errorMessage = "${response.bodyAsText()} (${statusCode})"
                                )
                            }
                        }
                    }

                    // A 403 becomes a Failure with no status code, not a ClientError, so callers
                    // see it apart from other 4xx codes.
                    statusCode == HttpStatusCode.Forbidden.value -> {
                        HttpResult.Error.Failure(
                            endpoint = endpoint, errorMessage = Strings.error_connection_forbidden
                        )
                    }

                    // Covers 400 to 499 except 401 and 403, which the earlier branches take; the
                    // message is the raw body followed by the code, e.g. "bad input (422)".
                    statusCode in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value -> {
                        HttpResult.Error.ClientError(
                            endpoint = endpoint,
                            errorCode = statusCode,
                            errorMessage = "${response.bodyAsText()} (${statusCode})"
                        )
                    }

                    else -> {
                        // Reached for 500 and above and also for 1xx and 3xx codes.
                        HttpResult.Error.ServerError(endpoint = endpoint, errorMessage = "${response.bodyAsText()} (${statusCode})")
                    }

                }
            } catch (t: Throwable) {
                // A missing connection is expected, so it is reported with a localized message and
                // is not logged.
                if (t.isMissingInternetConnectionError()) {
                    HttpResult.Error.Failure(endpoint = endpoint, cause = t, errorMessage = Strings.missing_internet_connection)
                } else {
                    log.e(t) { "Exception while calling $endpoint" }
                    HttpResult.Error.Failure(endpoint = endpoint, cause = t)
                }
            }
        }
    }

}
