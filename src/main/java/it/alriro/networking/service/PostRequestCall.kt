/*
 * Sends one HTTP request whose response body is not parsed, and turns the outcome into an
 * HttpResult<Unit>. execute assembles the request from the constructor values, applies the
 * service's authentication, sends it through the service's client, and maps the status code to
 * Success or to an error variant. The response body text is read only to build error messages. Any
 * exception other than cancellation is passed to onFailure, which builds a Failure from it.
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
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.service.BaseHttpService.AuthType
import kotlin.coroutines.cancellation.CancellationException

@Suppress("UNCHECKED_CAST")
internal class PostRequestCall(
    private val service: BaseHttpService,
    private val endpoint: String,
    private val withAuthType: AuthType,
    private val method: HttpMethod,
    private val queryParams: Map<String, String?>?,
    private val requestBody: Any?,
    private val additionalHeaders: Map<String, String>?
) {
    private val httpClient = service.httpClient

    @Suppress("ComplexMethod")
    suspend fun execute(): HttpResult<Unit> = try {
        val httpStatement = HttpStatement(
            HttpRequestBuilder().apply {
                url(endpoint)
                method = this@PostRequestCall.method
                // Ktor's parameter skips null values, so a key mapped to null adds no query
                // parameter.
                queryParams?.forEach { (key, value) -> parameter(key, value) }
                requestBody?.let { setBody(it) }
                additionalHeaders?.forEach { (key, value) -> headers.append(key, value) }
                // with(service) brings the service's extension on the request builder into scope.
                // The qualified this picks this call's AuthType property instead of the function
                // that has the same name.
                with(service) { withAuthType(this@PostRequestCall.withAuthType) }
            },
            httpClient,
        )
        val httpResponse = httpStatement.execute()

        val responseCode = httpResponse.status.value
        when {
            // This covers 200..299 (for example, 204 gives Success). The body is never read on
            // success.
            responseCode in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value -> {
                HttpResult.Success(Unit)
            }

            // 401 is matched before the general 4xx range so that it gets its own handling.
            responseCode == HttpStatusCode.Unauthorized.value -> {
                if (withAuthType is AuthType.Bearer) {
                    // Invalidate the access token only if we were trying to authenticate with a
                    // Bearer
                    service.invalidateAccessToken()
                    HttpResult.Error.ClientError(
                        url = endpoint,
                        statusCode = responseCode,
                        errorMessage = Strings.session_expired,
                    )
                } else {
                    HttpResult.Error.ClientError(
                        url = endpoint,
                        statusCode = responseCode,
                        errorMessage = "${httpResponse.bodyAsText()} ($responseCode)",
                    )
                }
            }

            // 403 gets a fixed message and carries no status code.
            responseCode == HttpStatusCode.Forbidden.value -> {
                HttpResult.Error.Failure(
                    url = endpoint,
                    errorMessage = Strings.error_connection_forbidden,
                )
            }

            // Every 4xx other than 401 and 403 lands here. For example, a 404 produces the message
            // "<body> (404)".
            responseCode in HttpStatusCode.BadRequest.value until
                HttpStatusCode.InternalServerError.value -> {
                HttpResult.Error.ClientError(
                    url = endpoint,
                    statusCode = responseCode,
                    errorMessage = "${httpResponse.bodyAsText()} ($responseCode)",
                )
            }

            else -> {
                // Every code not matched above lands here: 500 and up, and also any 1xx or 3xx
                // code that reaches this point.
                HttpResult.Error.ServerError(
                    url = endpoint,
                    errorMessage = "${httpResponse.bodyAsText()} ($responseCode)",
                )
            }
        }
    } catch (t: Throwable) {
        // Cancellation is rethrown so that coroutine cancellation propagates instead of becoming a
        // Failure.
        if (t is CancellationException) throw t
        // Every Throwable but cancellation from building, sending or reading the response becomes a
        // Failure, so execute throws nothing else.
        onFailure(t)
    }

    private fun onFailure(t: Throwable): HttpResult<Unit> {
        // Missing-connection errors get a user-facing message and are not logged.
        if (t.isMissingInternetConnectionError()) {
            return HttpResult.Error.Failure(
                url = endpoint,
                error = t,
                errorMessage = Strings.missing_internet_connection,
            )
        }

        service.log.e(t) { "Exception while calling $endpoint" }

        return HttpResult.Error.Failure(
            url = endpoint,
            error = t,
        )
    }
}
