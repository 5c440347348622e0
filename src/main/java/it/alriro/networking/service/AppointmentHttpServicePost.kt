/*
 * Generic HTTP call: builds a request from endpoint, method, query, body and headers, applies the
 * auth type, and parses a 2xx reply as ContentDto. Every other status maps to an HttpResult error,
 * and a 401 on a Bearer call also invalidates the stored access token.
 */
package it.alriro.networking.service

import io.ktor.client.call.body
import io.ktor.util.InternalAPI
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.ContentDto
import kotlin.coroutines.cancellation.CancellationException

/**
 * Sends a request to endpoint and maps the outcome to an HttpResult; it throws only on cancellation,
 * since every other exception becomes a Failure.
 */
@OptIn(InternalAPI::class)
internal suspend fun BaseHttpService.post(
	endpoint: String,
	withAuthType: BaseHttpService.AuthType,
	method: HttpMethod = HttpMethod.Post,
	queryParams: Map<String, String>? = null,
	requestBody: Any? = null,
	additionalHeaders: Map<String, String>? = null,
): HttpResult<ContentDto> = try {
	val response = httpClient.prepareRequest {
		url(endpoint)
		this.method = method

		queryParams?.forEach { (key, value) ->
			this.parameter(key, value)
		}

		requestBody?.let {
			// OutgoingContent is sent as it is; any other object is placed in body with a declared
			// type of Any.
			when (it) {
				is OutgoingContent -> {
					this.setBody(it)
				}

				else -> {
					this.body = it
					this.bodyType = typeInfo<Any>()
				}
			}
		}

		additionalHeaders?.forEach { key, value ->
			headers.append(key, value)
		}

		withAuthType(withAuthType)
	}.execute()

	// Success is 200 up to 299; a body that can't be parsed as ContentDto throws and ends as a
	// Failure in the catch.
	if (response.status.value >= HttpStatusCode.OK.value &&
		response.status.value < HttpStatusCode.MultipleChoices.value) {
		HttpResult.Success(response.call.body<ContentDto>())
	} else when (response.status.value) {
		HttpStatusCode.Unauthorized.value -> {
			// For Bearer calls the server text is replaced by the session-expired message; other
			// auth types keep the body text.
			if (withAuthType is BaseHttpService.AuthType.Bearer) {
				invalidateAccessToken()

				HttpResult.Error.ClientError(
					url = endpoint,
					statusCode = response.status.value,
					errorMessage = Strings.session_expired,
				)
			} else {
				val bodyText = response.bodyAsText()

				HttpResult.Error.ClientError(
					url = endpoint,
					statusCode = response.status.value,
					errorMessage = "${bodyText} (${response.status.value})"
				)
			}
		}

		HttpStatusCode.Forbidden.value -> {
			// A 403 becomes a Failure, which carries no status code.
			HttpResult.Error.Failure(
				url = endpoint,
				errorMessage = Strings.error_connection_forbidden
			)
		}

		in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value -> {
			// The rest of 400..499, such as 404 or 422, give the body text followed by the code,
			// like "Not found (404)".
			val bodyText = response.bodyAsText()

			HttpResult.Error.ClientError(
				url = endpoint,
				statusCode = response.status.value,
				errorMessage = "${bodyText} (${response.status.value})"
			)
		}

		else -> {
			// Anything left, meaning 1xx, 3xx or 5xx and above, becomes a ServerError.
			val bodyText = response.bodyAsText()

			HttpResult.Error.ServerError(
				url = endpoint,
				errorMessage = "${bodyText} (${response.status.value})",
			)
		}
	}
} catch (e: Throwable) {
    // Rethrown so that coroutine cancellation still propagates.
    if (e is CancellationException) throw e
	 if (e.isMissingInternetConnectionError()) {
		HttpResult.Error.Failure(
			url = endpoint,
			error = e,
			errorMessage = Strings.missing_internet_connection
		)
	} else {
		log.e(throwable = e) { "Exception while calling $endpoint" }

		HttpResult.Error.Failure(
			 url = endpoint,
			 error = e
		 )
	}
}
