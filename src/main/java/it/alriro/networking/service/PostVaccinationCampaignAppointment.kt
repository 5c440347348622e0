/*
 * Sends one HTTP request built from the arguments and turns the outcome into an HttpResult that
 * carries a ContentDto. The request is assembled on an HttpRequestBuilder and executed through the
 * service's httpClient, then the status code chooses the result type. A 401 on a
 * bearer-authenticated call also invalidates the stored access token, which is the only side
 * effect besides logging. Any thrown error except cancellation becomes a Failure.
 */
package it.alriro.networking.service

import io.ktor.client.call.body
import io.ktor.util.InternalAPI
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.ContentDto
import kotlin.coroutines.cancellation.CancellationException

@OptIn(InternalAPI::class)
suspend fun BaseHttpService.postVaccinationCampaignAppointment(
    endpoint: String,
    withAuthType: BaseHttpService.AuthType = BaseHttpService.AuthType.None,
    method: HttpMethod,
    queryParams: Map<String, String>? = null,
    requestBody: Any? = null,
    additionalHeaders: Map<String, String>? = null
): HttpResult<ContentDto> { return try {
    val response: HttpResponse =
        HttpStatement(HttpRequestBuilder().apply {
            url(endpoint)
            this.method = method
            queryParams?.forEach { parameter(it.key, it.value) }
            // An OutgoingContent body is passed through as-is with the type info cleared, while
            // any other non-null object is set with type Any and left to the client to convert.
            when (requestBody) {
                null -> {}
                is OutgoingContent -> {
                    setBody(requestBody)
                    bodyType = null
                }
                else -> setBody<Any>(requestBody)
            }
            // Headers are appended, so a name that is already present gets a second value instead
            // of being replaced.
            additionalHeaders?.forEach { headers.append(it.key, it.value) }
            withAuthType(withAuthType)
        }, httpClient).execute()

    // The first matching branch wins, so 401 and 403 are handled before the general 400..499
    // range. For example, 204 gives Success, 404 gives a ClientError with the message "body
    // (404)", and 302 or 503 reaches the else branch as a ServerError.
    when (response.status.value) {
        in HttpStatusCode.OK.value..<HttpStatusCode.MultipleChoices.value -> {
            HttpResult.Success(response.body<ContentDto>())
        }
        HttpStatusCode.Unauthorized.value -> {
            when (withAuthType) {
                is BaseHttpService.AuthType.Bearer -> {
                    // Just in this case invalidate the access token
                    invalidateAccessToken()

                    return HttpResult.Error.ClientError(
                        endpoint,
                        response.status.value,
                        Strings.session_expired
                    )
                }
                else -> {
                    val body = response.bodyAsText()
                    return HttpResult.Error.ClientError(
                        endpoint,
                        response.status.value,
                        "$body (${response.status.value})"
                    )
                }
            }
        }
        HttpStatusCode.Forbidden.value -> {
            return HttpResult.Error.Failure(endpoint, null, Strings.error_connection_forbidden)
        }
        in HttpStatusCode.BadRequest.value..<HttpStatusCode.InternalServerError.value -> {
            val body = response.bodyAsText()
            return HttpResult.Error.ClientError(
                endpoint,
                response.status.value,
                "$body (${response.status.value})"
            )
        }
        else -> {
            val body = response.bodyAsText()
            return HttpResult.Error.ServerError(endpoint, "$body (${response.status.value})")
        }
    }
} catch (t: Throwable) {
    // Cancellation is rethrown so coroutine cancellation keeps propagating instead of being
    // reported as a Failure.
    if (t is CancellationException) throw t
    // Connectivity errors get a user-facing message and are not logged. All other throwables
    // but cancellation are logged and turned into a Failure rather than rethrown.
    if (t.isMissingInternetConnectionError()) {
        HttpResult.Error.Failure(endpoint, t, Strings.missing_internet_connection)
    } else {
        log.e(t) { "Exception while calling $endpoint" }
        HttpResult.Error.Failure(endpoint, t)
    }
}
}
