package it.alriro.networking.service

import io.ktor.client.call.bodyNullable
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.util.InternalAPI
import io.ktor.util.reflect.typeInfo

import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.PediatricianAppointmentsDto

/**
 * Every outcome, including thrown errors, comes back as an HttpResult; this method does not let
 * exceptions escape.
 */
class AppointmentHttpService : BaseHttpService() {

    @OptIn(InternalAPI::class)
    suspend fun getPediatricianAppointments(
        endpoint: String,
        authType: AuthType? = null,
        method: HttpMethod = HttpMethod.Get,
        queryParams: Map<String, String>? = null,
        requestBody: Any? = null,
        additionalHeaders: Map<String, String>? = null,
    ): HttpResult<PediatricianAppointmentsDto> =
        try {
            val requestBuilder =
                HttpRequestBuilder().apply {
                    url(endpoint)
                    this.method = method
                    queryParams?.forEach { (key, value) ->
                        parameter(key, value)
                    }

                    if (requestBody != null) {
                        // OutgoingContent is sent as is with no type info, so no serializer runs;
                        // any other object is tagged as Any and left to the client's content
                        // negotiation.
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

                    // Auth is applied last, after the caller's headers, so it sees the finished
                    // request.
                    withAuthType(authType)
                }

            val call = HttpStatement(requestBuilder, httpClient).execute()
            val statusCode = call.status.value

            // Branch order matters: 401 and 403 are matched before the 400..499 range, so they
            // never reach the generic client-error branch. Anything outside 200..499, including
            // 1xx and 3xx, falls to ServerError.
            when (statusCode) {
                in HttpStatusCode.OK.value..<HttpStatusCode.MultipleChoices.value -> {
                    HttpResult.Success(
                        if (PediatricianAppointmentsDto::class == Unit::class) {
                            Unit as PediatricianAppointmentsDto
                        } else {
                            // The status is 2xx here, so a body is expected; a null body makes
                            // this cast throw, and that lands in the catch below as a Failure, not
                            // a Success.
                            call.call.bodyNullable<PediatricianAppointmentsDto>() as PediatricianAppointmentsDto
                        },
                    )
                }

                HttpStatusCode.Unauthorized.value -> {
                    // Only a Bearer call drops the stored access token on 401, so the next call
                    // cannot reuse it; other auth types keep the server's own text in the message.
                    if (authType is AuthType.Bearer) {
                        invalidateAccessToken()
                        HttpResult.Error.ClientError(
                            endpoint,
                            statusCode,
                            Strings.session_expired,
                        )
                    } else {
                        HttpResult.Error.ClientError(
                            endpoint,
                            statusCode,
                            "${call.bodyAsText()} ($statusCode)",
                        )
                    }
                }

                HttpStatusCode
                    .Forbidden.value,
                -> {
                    HttpResult.Error.Failure(
                        endpoint,
                        message = Strings.error_connection_forbidden,
                    )
                }

                in HttpStatusCode
                    .BadRequest.value..<HttpStatusCode
                    .InternalServerError.value,
                -> {
                    HttpResult.Error.ClientError(
                        endpoint,
                        statusCode,
                        "${call.bodyAsText()} ($statusCode)",
                    )
                }

                else -> {
                    HttpResult.Error.ServerError(
                        endpoint,
                        "${call.bodyAsText()} ($statusCode)",
                    )
                }
            }
        } catch (e: Throwable) {
            // An offline error returns early with its own message and is not logged; every other
            // throwable is logged and returned as a Failure without a message.
            if (e.isMissingInternetConnectionError()) {
                return HttpResult.Error.Failure(
                    endpoint,
                    cause = e,
                    message = Strings.missing_internet_connection,
                )
            }

            log.e(e) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(
                endpoint,
                cause = e,
            )
        }
}
