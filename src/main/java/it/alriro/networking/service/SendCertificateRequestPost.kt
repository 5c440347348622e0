/*
 * Sends one HTTP request through the service's client and reduces the outcome to an HttpResult
 * with no payload, so callers learn only whether the call succeeded and why not. The request is
 * built from the endpoint, method, optional query parameters, body and headers, with withAuthType
 * applied last. The status code picks Success, ClientError, ServerError or Failure. Thrown errors
 * other than cancellation also become Failure results.
 */
package it.alriro.networking.service

import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun BaseHttpService.sendCertificateRequestPost(
	endpoint: String,
	authType: BaseHttpService.AuthType,
	method: HttpMethod,
	queryParams: Map<String, String>?,
	requestBody: Any?,
	additionalHeaders: Map<String, String>?
): HttpResult<Unit> {
	return try {
		val response = httpClient.request {
			url(endpoint)
			this.method = method
			queryParams?.forEach { (key, value) -> parameter(key, value) }
			// OutgoingContent is set as is; any other object is set with type info Any, leaving
			// its encoding to the client.
			if (requestBody != null) when (requestBody) {
				is OutgoingContent -> setBody(requestBody)
				else -> setBody(body = requestBody, bodyType = typeInfo<Any>())
			}
			additionalHeaders?.forEach { headers.append(it.key, it.value) }
			withAuthType(authType)
		}
		
		val statusCode = response.status.value
		
		// The range is 200 to 299, so 204 counts as Success.
		if (statusCode in HttpStatusCode.OK.value..<HttpStatusCode.MultipleChoices.value) {
			HttpResult.Success(Unit)
		} else if (statusCode == HttpStatusCode.Unauthorized.value) {
			// 401
			if (authType is BaseHttpService.AuthType.Bearer) {
				// With bearer auth, the token is invalidated and a session-expired message
				// replaces the response body.
				invalidateAccessToken()
				HttpResult.Error.ClientError(endpoint, statusCode, Strings.session_expired)
			} else {
				HttpResult.Error.ClientError(endpoint, statusCode, "${response.bodyAsText()} ($statusCode)")
			}
		} else if (statusCode == HttpStatusCode.Forbidden.value) {
			// 403
			HttpResult.Error.Failure(endpoint, errorMessage = Strings.error_connection_forbidden)
		} else if (statusCode in HttpStatusCode.BadRequest.value..<HttpStatusCode.InternalServerError.value) {
			// The remaining 4xx codes land here, so a 404 gives the body text followed by "(404)".
			HttpResult.Error.ClientError(endpoint, statusCode, "${response.bodyAsText()} ($statusCode)")
		} else {
			// Any code not matched above lands here, including 5xx and also 1xx or 3xx such as
			// 302.
			HttpResult.Error.ServerError(endpoint, "${response.bodyAsText()} ($statusCode)")
		}
	} catch (e: Throwable) {
		// Cancellation is rethrown so it keeps propagating instead of becoming a result.
		if (e is CancellationException) throw e
		// Every thrown error but cancellation becomes a Failure; only those not caused by missing
		// connectivity are logged.
		if (e.isMissingInternetConnectionError()) {
			HttpResult.Error.Failure(
				endpoint,
				e,
				Strings.missing_internet_connection
			)
		} else {
			log.e(e) { "Exception while calling $endpoint" }
			HttpResult.Error.Failure(endpoint, e)
		}
	}
}
