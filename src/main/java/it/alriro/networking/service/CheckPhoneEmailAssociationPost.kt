/*
 * Sends one HTTP request through the service's shared client and turns any outcome into an
 * HttpResult instead of throwing. The request is built from the endpoint, method and optional
 * query, body and headers, and is authorized by the given AuthType. The response status picks the
 * result kind. Thrown errors, apart from cancellation, become Failure.
 */
package it.alriro.networking.service

import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.CheckPhoneEmailAssociationResponseDto
import it.alriro.networking.service.BaseHttpService.AuthType
import io.ktor.client.statement.HttpStatement
import kotlin.coroutines.cancellation.CancellationException

/**
 * As an extension on BaseHttpService it reaches httpClient, invalidateAccessToken and log.
 */
internal suspend inline fun BaseHttpService.checkPhoneEmailAssociationPost(
    endpoint: String,
    withAuthType: AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>?
): HttpResult<CheckPhoneEmailAssociationResponseDto> {
    return try {
        val builder = HttpRequestBuilder()
        builder.url(endpoint)
        builder.method = method
        // A null map adds no parameters.
        queryParams?.forEach { (key, value) -> builder.parameter(key, value) }
        // A null body leaves the request without a body.
        if (requestBody != null) {
            builder.setBody(requestBody)
        }
        additionalHeaders?.forEach { (key, value) -> builder.headers.append(key, value) }
        builder.withAuthType(withAuthType)
        val response = HttpStatement(builder, httpClient).execute()

        when {
            // Covers 200 through 299, so a 204 is also a success and its body is still
            // deserialized into the DTO.
            response.status.value in HttpStatusCode.OK.value..<HttpStatusCode.MultipleChoices.value -> {
                HttpResult.Success(response.body<CheckPhoneEmailAssociationResponseDto>())
            }

            // 401 is checked before the 400..499 range below, so it never falls into the generic
            // client-error branch.
            response.status.value == HttpStatusCode.Unauthorized.value ->
                when (withAuthType) {
                    // A rejected bearer token is dropped so the session has to be renewed
                    is AuthType.Bearer -> {
                        invalidateAccessToken()
                        HttpResult.Error.ClientError(
                            endpoint, response.status.value, Strings.session_expired
                        )
                    }

                    else -> HttpResult.Error.ClientError(
                        endpoint,
                        response.status.value,
                        "${response.bodyAsText()} (${response.status.value})"
                    )
                }

            // 403 gives a Failure with a fixed message and does not read the response body.
            response.status.value == HttpStatusCode.Forbidden.value -> {
                HttpResult.Error.Failure(
                    endpoint,
                    errorMessage = Strings.error_connection_forbidden
                )
            }

            // Covers the remaining 400..499 codes, so a 404 gives the message "<body> (404)".
            response.status.value in HttpStatusCode.BadRequest.value..<HttpStatusCode.InternalServerError.value -> {
                HttpResult.Error.ClientError(
                    endpoint,
                    response.status.value,
                    "${response.bodyAsText()} (${response.status.value})"
                )
            }

            else -> {

                // Reached by 5xx codes and by any 1xx or 3xx status that gets here.
                HttpResult.Error.ServerError(
                    endpoint,
                    "${response.bodyAsText()} (${response.status.value})"
                )
            }
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown so that cancelling the coroutine stops the caller instead of
        // becoming a Failure.
        if (e is CancellationException) throw e
        // Connectivity errors get a localized message and are not logged.
        if (e.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(
                endpoint, e, Strings.missing_internet_connection
            )
        } else {
            // Other errors are logged before they are wrapped without a custom message.
            log.e(e) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(endpoint, e)
        }
    }
}
