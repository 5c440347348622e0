/*
 * Fetches the practitioner configuration with one request and converts the reply into an
 * HttpResult<PractitionerConfigurationDto>. Callers get a GET with AuthType.None unless they pass
 * another auth type or method, and may add query parameters, a body and headers. A 2xx reply is
 * decoded into the DTO. Error statuses become ClientError, Failure or ServerError with a message,
 * and a 401 under bearer auth also invalidates the access token. Thrown errors other than
 * cancellation are split in the catch block into offline and logged cases.
 */
package it.alriro.networking.service

import io.ktor.util.InternalAPI
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.PractitionerConfigurationDto
import kotlin.coroutines.cancellation.CancellationException

/**
 * When nothing is passed, the request uses AuthType.None and HttpMethod.Get.
 */
@Suppress("CyclomaticComplexMethod")
@OptIn(InternalAPI::class)
suspend fun BaseHttpService.getPractitionerConfiguration(
    endpoint: String,
    authType: BaseHttpService.AuthType = BaseHttpService.AuthType.None,
    method: HttpMethod = HttpMethod.Get,
    queryParams: Map<String, String>? = null,
    requestBody: Any? = null,
    additionalHeaders: Map<String, String>? = null
): HttpResult<PractitionerConfigurationDto> {
    // Every outcome, including thrown exceptions but cancellation, comes back as an HttpResult,
    // so callers never need their own try/catch around this call.
    try {
        val requestBuilder = HttpRequestBuilder().apply {
            url(endpoint)
            this.method = method
            queryParams?.forEach { parameter(it.key, it.value) }
            // For a null body, requestBody?.let skips body setup. OutgoingContent goes out with no
            // bodyType; any other value is tagged with typeInfo<Any>().
            requestBody?.let {
                if (it is OutgoingContent) {
                    this.body = it
                    this.bodyType = null
                } else {
                    this.body = it
                    this.bodyType = typeInfo<Any>()
                }
            }

            additionalHeaders?.forEach { header ->
                headers.append(header.key, header.value)
            }

            withAuthType(authType)
        }

        val response: HttpResponse = HttpStatement(requestBuilder, httpClient).execute()

        // until excludes 300, so isSuccess covers 200 through 299.
        val isSuccess = response.status.value in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value
        if (isSuccess) {
            // The cast to the non-null DTO throws if the decoded body is null. That exception
            // lands in the catch below and comes back as a logged Failure.
            return HttpResult.Success(
                response.call.bodyNullable(typeInfo<PractitionerConfigurationDto>()) as PractitionerConfigurationDto
            )
        }

        val statusCode = response.status.value
        // errorMessage is a val assigned exactly once, in whichever branch runs, and every branch
        // returns.
        val errorMessage: String
        when (statusCode) {
            HttpStatusCode.Unauthorized.value -> {
                // With bearer auth, clear the local access token and report the session as expired.
                if (authType is BaseHttpService.AuthType.Bearer) {
                    invalidateAccessToken()
                    errorMessage = Strings.session_expired
                    return HttpResult.Error.ClientError(endpoint, statusCode, errorMessage)
                } else {
                    // Without bearer auth the server's text is kept with the code. For example, a
                    // body of "Denied" gives "Denied (401)".
                    errorMessage = "${response.bodyAsText()} ($statusCode)"
                    return HttpResult.Error.ClientError(endpoint, statusCode, errorMessage)
                }
            }
            // This Failure is built from only the url and the message, so its error uses the
            // parameter's default.
            HttpStatusCode.Forbidden.value -> {
                errorMessage = Strings.error_connection_forbidden
                return HttpResult.Error.Failure(
                    url = endpoint,
                    errorMessage = errorMessage
                )
            }
            in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value -> {
                // This branch comes after 401 and 403, so it only sees the other 4xx codes.
                errorMessage = "${response.bodyAsText()} ($statusCode)"
                return HttpResult.Error.ClientError(endpoint, statusCode, errorMessage)
            }
            else -> {
                // 5xx codes, and any 1xx or 3xx status reaching here, are reported as ServerError.
                errorMessage = "${response.bodyAsText()} ($statusCode)"
                return HttpResult.Error.ServerError(endpoint, errorMessage)
            }
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown before the connectivity check, so a cancelled coroutine is
        // never reported as a failed call.
        if (e is CancellationException) throw e
        // Offline errors get the localized missing-connection message and are not logged. Anything
        // else is logged with the endpoint and returned with the default message.
        if (e.isMissingInternetConnectionError()) {
            return HttpResult.Error.Failure(endpoint, e, Strings.missing_internet_connection)
        } else {
            log.e(e) { "Exception while calling $endpoint" }
            return HttpResult.Error.Failure(endpoint, e)
        }
    }
}
