/*
 * Builds one HTTP request on the service's httpClient from the given endpoint, method, query
 * parameters, optional body, extra headers and auth type, then turns the response or a thrown
 * error into an HttpResult carrying ClinicDataDto. Only 2xx responses are decoded into the DTO.
 * Other statuses become ClientError, Failure or ServerError. Exceptions become Failure results,
 * with connectivity problems given a fixed message and all others logged.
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
import it.alriro.networking.dto.ClinicDataDto
import kotlin.coroutines.cancellation.CancellationException

/**
 * Every outcome, including thrown exceptions but cancellation, is returned as an HttpResult, so
 * callers never need their own try/catch.
 */
suspend inline fun BaseHttpService.requestClinicConfiguration(
    endpoint: String,
    authType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>? = null,
): HttpResult<ClinicDataDto> =
    try {
        with(httpClient) {
            request {
                url(endpoint)
                this.method = method
                // A null map adds no parameters; each entry becomes one query parameter.
                queryParams?.forEach { param ->
                    parameter(param.key, param.value)
                }
                // With a null requestBody, setBody is never called.
                requestBody?.let { setBody(it) }
                // Add optional additional headers
                additionalHeaders?.forEach { (key, value) ->
                    headers.append(key, value)
                }
                // Auth is applied after the additional headers have been appended.
                withAuthType(authType)
            }.let { response ->
                val status = response.status.value
                // Branches are tried in order, so 401 and 403 must stay above the 400 until 500
                // range or they would fall into the generic ClientError. For example, 404 reaches
                // the range branch, while 300 and other 1xx or 3xx codes end up in the ServerError
                // branch. If decoding a 2xx body throws, the catch below turns it into a Failure.
                when (status) {
                    in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value ->
                        response.body<ClinicDataDto>().let { dto ->
                            HttpResult.Success(dto)
                        }

                    HttpStatusCode.Unauthorized.value -> {
                        // If the call requires auth, we invalidate the current token and
                        // return a session expired error to force the client to log in again
                        if (authType is BaseHttpService.AuthType.Bearer) {
                            invalidateAccessToken()
                            // The response body is not read here. The localized session-expired
                            // text replaces it.
                            HttpResult.Error.ClientError(
                                url = endpoint,
                                statusCode = status,
                                errorMessage = Strings.session_expired,
                            )
                        } else {
                            // Otherwise forward the error with the response body
                            HttpResult.Error.ClientError(
                                url = endpoint,
                                errorMessage = "${response.bodyAsText()} ($status)",
                                statusCode = status,
                            )
                        }
                    }

                    HttpStatusCode.Forbidden.value -> {
                        // A 403 becomes a Failure, which carries no status code and no response
                        // text, unlike the other 4xx results.
                        HttpResult.Error.Failure(
                            endpoint,
                            errorMessage = Strings.error_connection_forbidden,
                        )
                    }

                    in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value ->
                        HttpResult.Error.ClientError(
                            url = endpoint,
                            errorMessage = "${response.bodyAsText()} ($status)",
                            statusCode = status,
                        )

                    else ->
                        HttpResult.Error.ServerError(
                            url = endpoint,
                            errorMessage = "${response.bodyAsText()} ($status)"
                        )
                }
            }
        }
    } catch (t: Throwable) {
        // Cancellation is rethrown so coroutine cancellation reaches the caller instead of
        // becoming a Failure result.
        if (t is CancellationException) throw t
        // Connectivity errors get a user-facing message and are not logged.
        if (t.isMissingInternetConnectionError())
            HttpResult.Error.Failure(
                url = endpoint,
                error = t,
                errorMessage = Strings.missing_internet_connection
            )
        else {
            // Only unexpected throwables are logged, together with the endpoint.
            log.e(throwable = t, tag = log.tag) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(
                url = endpoint,
                error = t,
            )
        }
    }
