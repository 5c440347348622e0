package it.alriro.networking.service

import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.util.reflect.typeInfo

import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.SummaryInfoListDto
import kotlin.coroutines.cancellation.CancellationException

/**
 * Execute a custom http request
 * @param endpoint url of the request
 * @param withAuthType authtype used for this call
 * @param method http method post, get, put, delete, etc
 * @param queryParams list of request/query/send parameters
 * @param requestBody body of POST/PUT/DELETE/PATCH request
 * @param additionalHeaders additional custom headers, appended to the request
 */
internal suspend inline fun BaseHttpService.executeGetPatientSummaryInfo(
    endpoint: String,
    withAuthType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>? = null,
    requestBody: Any? = null,
    additionalHeaders: Map<String, String>? = null
): HttpResult<SummaryInfoListDto> {
    try {
        // Any exception thrown while building or sending the request, or while reading the
        // response, goes to the catch below and becomes a Failure result instead of propagating.
        httpClient.request(endpoint) {
            this.method = method

            queryParams?.forEach { queryParameter ->
                parameter(queryParameter.key, queryParameter.value)
            }

            // setBody is called only for a non-null body, so GET-style calls send no payload.
            requestBody?.let {
                setBody(requestBody)
            }
            additionalHeaders?.forEach { header ->
                headers.append(header.key, header.value)
            }

            // Auth is applied after the custom headers are appended, so it runs as the last step
            // of request setup.
            withAuthType(withAuthType)
        }.run {
            val statusCode = status.value
            // The success range is 200 to 299 inclusive; for example, 204 passes and 300 does not.
            if (statusCode in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value) {
                // The body is deserialized into SummaryInfoListDto through the client's content
                // conversion, using typeInfo to carry the generic type.
                val dto = call.bodyNullable(
                    typeInfo<SummaryInfoListDto>()
                ) as SummaryInfoListDto
                return HttpResult.Success(dto)
            } else {
                // The order of these checks matters: 401 and 403 must be tested before the
                // 400..499 range, or they would fall into the generic ClientError case.
                return when {
                    statusCode == HttpStatusCode.Unauthorized.value -> {
                        when (withAuthType) {
                            is BaseHttpService.AuthType.Bearer -> {
                                // Only Bearer auth drops the token on a 401 and returns a
                                // localized session-expired message; any other auth type returns
                                // the response body text followed by the status code.
                                invalidateAccessToken()
                                HttpResult.Error.ClientError(
                                    endpoint,
                                    statusCode,
                                    Strings.session_expired
                                )
                            }

                        else -> HttpResult.Error.ClientError(
                            endpoint,
                            statusCode,
                            "${this.bodyAsText()} ($statusCode)"
                        )
                        }
                    }

                    // A 403 is reported as a Failure with no throwable and a fixed localized
                    // message, not as a ClientError.
                    statusCode == HttpStatusCode.Forbidden.value ->
                        HttpResult.Error.Failure(
                            endpoint,
                            null,
                            Strings.error_connection_forbidden
                        )

                    // Covers the remaining 4xx codes; for example, a 404 yields "<body> (404)".
                    statusCode >= HttpStatusCode.BadRequest.value && statusCode < HttpStatusCode.InternalServerError.value ->
                        HttpResult.Error.ClientError(
                            endpoint,
                            statusCode,
                            "${this.bodyAsText()} ($statusCode)"
                        )

                    else ->
                        HttpResult.Error.ServerError(
                            endpoint,
                            "${this.bodyAsText()} ($statusCode)"
                        )
                }
            }
        }
    } catch (t: Throwable) {
        // Cancellation is rethrown so that coroutine cancellation propagates rather than turning
        // into a Failure.
        if (t is CancellationException) throw t
            // Connectivity errors get a localized message and return before the logging step.
            if (t.isMissingInternetConnectionError()) {
                return HttpResult.Error.Failure(endpoint, t, Strings.missing_internet_connection)
            }
            // All other throwables are logged, then returned as a Failure with no custom message.
            log.e(t) { "Exception while calling $endpoint" }
            return HttpResult.Error.Failure(endpoint, t)
        }
}
