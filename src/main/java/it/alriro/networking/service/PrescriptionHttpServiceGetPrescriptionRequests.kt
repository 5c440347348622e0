/*
 * Fetches the list of prescription requests in one call and returns it as
 * HttpResult<List<RequestedPrescriptionDto>>. All six inputs are required parameters with no
 * defaults, though the nullable ones may be passed as null. The request is built inline in
 * httpClient.request, and a 2xx body is decoded into a list. Error statuses map to ClientError,
 * Failure or ServerError, and a bearer 401 also invalidates the access token.
 */
package it.alriro.networking.service

import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode

import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.RequestedPrescriptionDto
import kotlin.coroutines.cancellation.CancellationException

/**
 * Sends one request and maps it to an HttpResult holding a prescription-request list. Failures
 * come back as HttpResult errors; every Throwable but cancellation is
 * caught, so callers never see another exception.
 */
internal suspend fun BaseHttpService.getPrescriptionRequests(
    endpoint: String,
    withAuthType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>?,
): HttpResult<List<RequestedPrescriptionDto>> {
    // The when and each catch path all return, so control never falls past the try.
    try {
        val response = httpClient.request {
            url(endpoint)
            this.method = method
            queryParams?.forEach {
                this.parameter(it.key, it.value)
            }
            // requestBody is declared Any?, so a non-null body reaches setBody typed as Any.
            requestBody?.let { body ->
                this.setBody(body)
            }
            additionalHeaders?.forEach { (key, value) ->
                headers.append(key, value)
            }
            // withAuthType runs last in the builder, after the query parameters, body and headers.
            withAuthType(withAuthType)
        }

        return when {
            // The two comparisons mean 200 <= status < 300. For example, 204 falls inside and goes
            // to list decoding.
            response.status.value < HttpStatusCode.MultipleChoices.value && response.status.value >= HttpStatusCode.OK.value -> {
                // A body that does not decode as a list throws into the catch, which logs it and
                // returns a Failure.
                HttpResult.Success(response.body<List<RequestedPrescriptionDto>>())
            }
            // This check comes before the 400..499 comparison below, which would otherwise also
            // match 401.
            response.status.value == HttpStatusCode.Unauthorized.value -> {
                if (withAuthType is BaseHttpService.AuthType.Bearer) {
                    invalidateAccessToken()
                    HttpResult.Error.ClientError(
                        url = endpoint,
                        statusCode = response.status.value,
                        errorMessage = Strings.session_expired
                    )
                } else {
                    // For a non-bearer 401, a body of "denied" gives "denied (401)".
                    HttpResult.Error.ClientError(
                        url = endpoint,
                        statusCode = response.status.value,
                        errorMessage = "${response.bodyAsText()} (${response.status.value})"
                    )
                }
            }
            // A 403 maps to a Failure, not a ClientError, and carries no status code.
            response.status.value == HttpStatusCode.Forbidden.value -> {
                HttpResult.Error.Failure(
                    url = endpoint,
                    errorMessage = Strings.error_connection_forbidden
                )
            }
            // This matches 400 <= status < 500, apart from the 401 and 403 already handled above.
            response.status.value < HttpStatusCode.InternalServerError.value && response.status.value >= HttpStatusCode.BadRequest.value -> {
                HttpResult.Error.ClientError(
                    url = endpoint,
                    statusCode = response.status.value,
                    errorMessage = "${response.bodyAsText()} (${response.status.value})"
                )
            }
            else -> {
                // Everything else becomes ServerError, including 5xx and any 1xx or 3xx code.
                HttpResult.Error.ServerError(
                    url = endpoint,
                    errorMessage = "${response.bodyAsText()} (${response.status.value})"
                )
            }
        }
    } catch (exception: Throwable) {
        // Cancellation is rethrown first, so it is never logged or wrapped.
        if (exception is CancellationException) throw exception
        if (exception.isMissingInternetConnectionError()) {
            return HttpResult.Error.Failure(
                url = endpoint,
                error = exception,
                errorMessage = Strings.missing_internet_connection
            )
        }
        // Only errors that are not connectivity errors reach this log call.
        log.e(throwable = exception) { "Exception while calling $endpoint" }
        return HttpResult.Error.Failure(
            url = endpoint,
            error = exception,
        )
    }
}
