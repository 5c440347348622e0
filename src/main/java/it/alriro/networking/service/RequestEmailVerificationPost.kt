package it.alriro.networking.service

import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import kotlin.coroutines.cancellation.CancellationException

/**
 * General method to send a server request.
 *
 * The parameters are provided by the invoking method and are preconfigured in the correct way.
 *
 * @param endpoint target endpoint of the request
 * @param authType currently used authentication type. With [BaseHttpService.AuthType.Bearer] the access token
 * is invalidated when the server answers with an unauthorized status.
 * @param method HTTP Method to use for the request
 * @param queryParams URL parameters used in this request
 * @param requestBody the body used in this request
 * @param additionalHeaders any additional headers used in this request
 * @return [HttpResult] instance containing the response body deserialized in the target class instance wrapped in a [HttpResult.Success]
 * if the request was completed successfully.
 * If there was an error, the error is wrapped in an [HttpResult.Error] subtype.
 */
@Suppress("NestedBlockDepth", "LongMethod")
suspend fun BaseHttpService.requestEmailVerificationPost(
    endpoint: String,
    authType: BaseHttpService.AuthType,
    method: HttpMethod,
    queryParams: Map<String, String>? = null,
    requestBody: Any? = null,
    additionalHeaders: Map<String, String>? = null,
): HttpResult<Unit> {
    return try {
        val statement = httpClient.prepareRequest {
            url(endpoint)
            this.method = method
            queryParams?.forEach { (key, value) ->
                parameter(key, value)
            }

            if (requestBody != null) {
                setBody(requestBody)
            }

            // Each header opens its own headers block; append keeps earlier values for a repeated
            // key.
            additionalHeaders?.forEach { (key, value) ->
                headers {
                    append(key, value)
                }
            }
            // Runs last so authentication is applied after the caller's extra headers.
            withAuthType(authType)
        }

        val response = statement.execute()

        when {
            // Any 2xx counts as success: 200 through 299, since until excludes 300.
            response.status.value in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value -> {
                return HttpResult.Success(Unit)
            }
    
            // With Bearer auth a 401 drops the stored access token and reports an expired session;
            // other auth types get the server body and status.
            response.status.value == HttpStatusCode.Unauthorized.value -> {
                return when (authType) {
                    is BaseHttpService.AuthType.Bearer -> {
                        invalidateAccessToken()
                        HttpResult.Error.ClientError(
                            url = endpoint,
                            statusCode = response.status.value,
                            errorMessage = Strings.session_expired
                        )
                    }
    
                    else -> HttpResult.Error.ClientError(
                        url = endpoint,
                        statusCode = response.status.value,
                        errorMessage = "${response.bodyAsText()} (${response.status.value})"
                    )
                }
            }
    
            // 403 is checked before the 400..499 range below, so it becomes a Failure with a fixed
            // message instead of a ClientError carrying the body.
            response.status.value == HttpStatusCode.Forbidden.value ->
                return HttpResult.Error.Failure(endpoint, errorMessage = Strings.error_connection_forbidden)
            // Remaining 4xx codes; 3xx and 5xx (and anything outside 200..599) fall through to
            // ServerError.
            response.status.value in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value -> {
                return HttpResult.Error.ClientError(
                    url = endpoint,
                    statusCode = response.status.value,
                    errorMessage = "${response.bodyAsText()} (${response.status.value})"
                )
            }
            else -> return HttpResult.Error.ServerError(endpoint, "${response.bodyAsText()} (${response.status.value})")
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        // Lost connectivity gets a user message and is not logged; other errors are logged with
        // the endpoint.
        return if (e.isMissingInternetConnectionError()) {
            HttpResult.Error.Failure(endpoint, e, Strings.missing_internet_connection)
        } else {
            log.e(e) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(endpoint, e)
        }
    }
}
