package it.alriro.networking.service

import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult

class AuxiliaryHttpService : BaseHttpService() {

    /**
     * The annotation only documents a possible exception; the catch below turns thrown errors into
     * results.
     */
    @Throws(RuntimeException::class)
    suspend inline fun <reified T> getGeneralConfigurations(
        endpoint: String,
        authType: AuthType,
        method: HttpMethod,
        queryParams: Map<String, String>? = null,
        requestBody: Any? = null,
        additionalHeaders: Map<String,String>? = null,
    ) : HttpResult<T> {
        return try {
            val res = httpClient.request {
                url(endpoint)
                this.method = method

                queryParams?.forEach {
                    parameter(it.key, it.value)
                }

                requestBody?.also { retrievedBody ->
                    when (retrievedBody) {
                        is OutgoingContent -> {
                            setBody(retrievedBody)
                        }

                        else -> {
                            setBody(retrievedBody)
                        }
                    }
                }

                additionalHeaders?.forEach {
                    headers.append(it.key, it.value)
                }

                withAuthType(this, authType)
            }

            // Only 2xx counts as success: 200 through 299, since the upper bound 300 is excluded
            // by until.
            if (res.status.value in HttpStatusCode.OK.value until HttpStatusCode.MultipleChoices.value) {
                // A Unit result skips body parsing, so an empty 204 reply still succeeds; the cast
                // is unchecked but holds because T is Unit here.
                if(T::class == Unit::class) {
                    HttpResult.Success(Unit as T)
                } else {
                    val object1 = res.body<T>()
                    return HttpResult.Success(object1)
                }
            } else if (res.status.value == HttpStatusCode.Unauthorized.value) {
                // A 401 on a Bearer call drops the stored access token and reports an expired
                // session instead of the server text.
                if (authType is AuthType.Bearer) {
                    invalidateAccessToken()
                    HttpResult.Error.ClientError(
                        endpoint = endpoint,
                        putStatusCode = res.status.value,
                        putErrorString = Strings.session_expired,
                    )
                } else {
                    val message = res.bodyAsText()
                    HttpResult.Error.ClientError(endpoint = endpoint, putStatusCode = res.status.value, putErrorString = "$message (${res.status.value})")
                }
            } else if (res.status.value == HttpStatusCode.Forbidden.value) {
                HttpResult.Error.Failure(endpoint = endpoint, errorMessage = Strings.error_connection_forbidden)
            } else if (res.status.value in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value) {
                val message = res.bodyAsText()
                HttpResult.Error.ClientError(endpoint = endpoint, putStatusCode = res.status.value, putErrorString = "$message (${res.status.value})")
            } else {
                // Anything left over, such as 5xx or 1xx and 3xx codes that reached here, is
                // reported as a server error.
                val message = res.bodyAsText()
                HttpResult.Error.ServerError(endpoint = endpoint, putErrorString = "$message (${res.status.value})")
            }
        } catch (ex: Throwable) {
            // An offline device gets its own message and is not logged.
            if(ex.isMissingInternetConnectionError()) {
                return HttpResult.Error.Failure(endpoint = endpoint, t = ex, errorMessage = Strings.missing_internet_connection)
            }
            log.e(ex) { "Exception while calling $endpoint" }
            HttpResult.Error.Failure(endpoint = endpoint, t = ex)
        }
    }

}
