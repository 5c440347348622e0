/*
 * Sends one request through the service's shared client and reduces the response to an HttpResult
 * with no payload. The status is matched in order: 2xx is success, 401 and 403 are handled before
 * the general 4xx range, and any other status becomes a server error. Thrown exceptions other than
 * cancellation are turned into a Failure.
 */
package it.alriro.networking.service

import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import kotlin.coroutines.cancellation.CancellationException

suspend fun BaseHttpService.requestDeletePediatricianAppointment(
    endpoint: String,
    withAuthType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>?,
    requestBody: Any?,
    additionalHeaders: Map<String, String>?,
): HttpResult<Unit> = try {
  val httpResponse = httpClient
      .request {
        url(endpoint)
        // The explicit receiver sets the builder's method from the parameter of the same name.
        this.method = method
        // A null map adds nothing; otherwise each entry becomes one query parameter.
        queryParams?.forEach { parameter(it.key, it.value) }
        requestBody?.let { setBody(it) }
        additionalHeaders?.forEach {
          headers.append(it.key, it.value)
        }
        withAuthType(withAuthType)
      }

  httpResponse.status.value.let { statusCode ->
    when (statusCode) {
      in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value -> {
        // A Unit response carries no body worth reading
        return HttpResult.Success(Unit)
      }

      // The 401 and 403 branches come before the 400..499 range, so they win over it.
      HttpStatusCode.Unauthorized.value -> return when (withAuthType) {
        is BaseHttpService.AuthType.Bearer -> {
          // Under bearer auth the stored access token is invalidated before returning, and the
          // localized session-expired text is used instead of the response body.
          invalidateAccessToken()
          HttpResult.Error.ClientError(
            url = endpoint,
            statusCode = statusCode,
            errorMessage = Strings.session_expired,
          )
        }

        else -> {
          // Here the server's body is kept with the code appended, so a body "denied" gives
          // "denied (401)".
          HttpResult.Error.ClientError(
            url = endpoint,
            statusCode = statusCode,
            errorMessage = "${httpResponse.bodyAsText()} ($statusCode)",
          )
        }
      }

      HttpStatusCode.Forbidden.value -> {
        return HttpResult.Error.Failure(
          url = endpoint,
          errorMessage = Strings.error_connection_forbidden,
        )
      }

      in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value -> {
        return HttpResult.Error.ClientError(
          url = endpoint,
          statusCode = statusCode,
          errorMessage = "${httpResponse.bodyAsText()} ($statusCode)",
        )
      }

      else -> {
        // Whatever isn't 2xx or 4xx lands here, e.g. 302 or 503.
        return HttpResult.Error.ServerError(
          url = endpoint,
          errorMessage = "${httpResponse.bodyAsText()} ($statusCode)",
        )
      }
    }
  }
} catch (t: Throwable) {
  // Rethrowing keeps coroutine cancellation working instead of reporting it as a failed request.
  if (t is CancellationException) throw t
  // A lost connection gets a user-facing message and is not logged; every other throwable is
  // logged and wrapped, so only cancellation is thrown to its caller.
  when {
    t.isMissingInternetConnectionError() -> HttpResult.Error.Failure(
      url = endpoint,
      error = t,
      errorMessage = Strings.missing_internet_connection,
    )

    else -> {
      log.e(t) { "Exception while calling $endpoint" }
      HttpResult.Error.Failure(
        url = endpoint,
        error = t,
      )
    }
  }
}
