/*
 * Sends a login request through a BaseHttpService's client and turns the response, or any thrown
 * error, into an HttpResult of LoginV2ResponseDto. The request is built from the endpoint, method,
 * query parameters, body and headers, then the service applies the auth type before executing.
 * Status codes are tested in order: 2xx, 401, 403, other 4xx, then everything else. Coroutine
 * cancellation is rethrown, and other throwables become failures.
 */
package it.alriro.networking.service

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.util.reflect.typeInfo
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.LoginV2ResponseDto
import kotlin.coroutines.cancellation.CancellationException

private suspend fun postLogin(
	httpService: BaseHttpService,
	endpoint: String,
	authType: BaseHttpService.AuthType,
	method: HttpMethod,
	queryParams: Map<String, String>?,
	requestBody: Any?,
	additionalHeaders: Map<String, String>?,
): HttpResult<LoginV2ResponseDto> {
	try {
		HttpStatement(
			builder = HttpRequestBuilder().apply {
				url(endpoint)
				this.method = method
				queryParams?.forEach { (key, value) -> parameter(key, value) }
				if (requestBody != null) {
					setBody(requestBody)
				}
				additionalHeaders?.forEach { (key, value) -> headers.append(key, value) }
			}.also { httpRequestBuilder ->
				with(httpService) {
					httpRequestBuilder.withAuthType(authType)
				}
			},
			client = httpService.httpClient,
		).execute().run {
			// The range is half-open, so 200 through 299 succeed, while 300 misses every branch
			// below and ends up as a server error.
			val isSuccess: () -> Boolean = {
				status.value in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value
			}
			val isUnauthorized: () -> Boolean = { status.value == HttpStatusCode.Unauthorized.value }
			val isForbidden: () -> Boolean = { status.value == HttpStatusCode.Forbidden.value }
			val isClientError: () -> Boolean = {
				status.value in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value
			}
			when {
				isSuccess() -> {
					return HttpResult.Success(call.bodyNullable(typeInfo<LoginV2ResponseDto>()) as LoginV2ResponseDto)
				}
				isUnauthorized() -> {
					// Only bearer auth treats a 401 as an expired session and invalidates the
					// stored access token; other auth types report the body text with the status.
					return if (authType is BaseHttpService.AuthType.Bearer) {
						httpService.invalidateAccessToken()
						HttpResult.Error.ClientError(
							url = endpoint,
							statusCode = status.value,
							errorMessage = Strings.session_expired
						)
					} else {
						HttpResult.Error.ClientError(
							url = endpoint,
							statusCode = status.value,
							errorMessage = "${bodyAsText()} (${status.value})"
						)
					}
				}
				// This check must come before isClientError, since 403 also lies in 400 until 500.
				isForbidden() -> {
					return HttpResult.Error.Failure(
						url = endpoint,
						errorMessage = Strings.error_connection_forbidden,
					)
				}
				isClientError() -> {
					return HttpResult.Error.ClientError(
						url = endpoint,
						statusCode = status.value,
						errorMessage = "${bodyAsText()} (${status.value})"
					)
				}
				else -> {
					return HttpResult.Error.ServerError(
						url = endpoint,
						errorMessage = "${bodyAsText()} (${status.value})",
					)
				}
			}
		}
	} catch (thr: Throwable) {
		// Rethrowing keeps coroutine cancellation working instead of turning it into a Failure
		// result.
		if (thr is CancellationException) throw thr
		if (thr.isMissingInternetConnectionError()) {
			return HttpResult.Error.Failure(
				url = endpoint,
				error = thr,
				errorMessage = Strings.missing_internet_connection,
			)
		} else {
			// Unexpected errors are logged with the endpoint, and the Failure carries no message.
			httpService.log.e(
				throwable = thr,
				tag = httpService.log.tag,
			) { "Exception while calling $endpoint" }
			return HttpResult.Error.Failure(
				url = endpoint,
				error = thr,
			)
		}
	}
}
