/*
 * Sends one HTTP request through the service's client and turns the response status into an
 * HttpResult with no payload. Exceptions other than cancellation become failure results instead of
 * being thrown.
 */
package it.alriro.networking.service

import co.touchlab.kermit.BaseLogger
import co.touchlab.kermit.Severity
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.service.BaseHttpService.AuthType
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun BaseHttpService.sendVisitRequestPost(
    endpoint: String,
    authType: AuthType,
    method: HttpMethod,
    queryParams: Map<String, String?>?,
    requestBody: Any? = null,
    additionalHeaders: Map<String, String>? = null,
): HttpResult<Unit> = try {
    httpClient.request(endpoint) {
        this.method = method
        // Entries with a null value are passed on as well; Ktor's parameter adds nothing for a
        // null value.
        queryParams?.forEach { (param, value) -> parameter(param, value) }
        requestBody?.let { setBody(it) }
        additionalHeaders?.forEach { headers.append(it.key, it.value) }
        withAuthType(authType)
    }.run {
        // Branches are tested in order, so 401 and 403 are handled before the general 400..499
        // range. Statuses below 200 or from 300 to 399 fall through to the server-error branch
        // along with 500 and above.
        when {
            // A Unit result needs no body to be read.
            status in HttpStatusCode.OK..<HttpStatusCode.MultipleChoices -> HttpResult.Success(Unit)
            status == HttpStatusCode.Unauthorized -> when(authType)  {
                is AuthType.Bearer -> {
                    // Drop the stored access token.
                    invalidateAccessToken()
                    // A 401 on a bearer request reports an expired session without reading the
                    // body.
                    HttpResult.Error.ClientError(endpoint, status.value, Strings.session_expired)
                }
                else -> HttpResult.Error.ClientError(endpoint, status.value, "${bodyAsText()} (${status.value})")
            }
            status == HttpStatusCode.Forbidden -> HttpResult.Error.Failure(endpoint, errorMessage = Strings.error_connection_forbidden)
            // This covers 400 through 499, minus 401 and 403; for example, a 404 whose body reads
            // "missing" gives the message "missing (404)".
            status in HttpStatusCode.BadRequest..<HttpStatusCode.InternalServerError -> HttpResult.Error.ClientError(endpoint, status.value, "${bodyAsText()} (${status.value})")
            else -> HttpResult.Error.ServerError(endpoint, "${bodyAsText()} (${status.value})")
        }
    }
} catch (e: Throwable) {
    // Rethrowing lets coroutine cancellation propagate instead of being turned into a Failure.
    if (e is CancellationException) throw e
    // Catches every Throwable but cancellation, so a failed request always yields an error result
    // instead of throwing. Only errors other than a lost connection are logged.
    if (e.isMissingInternetConnectionError()) {
        HttpResult.Error.Failure(endpoint, e, Strings.missing_internet_connection)
    } else {
        log.e(e) { "Exception while calling $endpoint" }
        HttpResult.Error.Failure(endpoint, e)
    }
}
