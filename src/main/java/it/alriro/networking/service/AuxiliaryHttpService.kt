package it.alriro.networking.service

import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.FaqEntryDto

class AuxiliaryHttpService: BaseHttpService() {

    suspend fun getFaqList(
            endpoint: String,
            withAuthType: AuthType = AuthType.None,
            method: HttpMethod = HttpMethod.Get,
            queryParams: Map<String, String>? = null,
            requestBody: Any? = null,
            additionalHeaders: Map<String, String>? = null,
        ): HttpResult<List<FaqEntryDto>> {

        try{
            val response = httpClient.prepareRequest {
                url(endpoint)
                this.method = method

                queryParams?.forEach { (key, value) ->
                    parameter(key, value)
                }
                requestBody?.let {
                    setBody(it)
                }
                additionalHeaders?.forEach { (key, value) ->
                    this.headers.append(key, value)
                }

                // Auth is applied after the caller's headers are appended.
                withAuthType(withAuthType)

            }.execute()


            // Branch order matters: 401 and 403 are matched before the 400..499 range, so moving
            // the range up would swallow them as plain client errors. Codes outside 200..499,
            // including 1xx and 3xx, fall to ServerError.
            when (response.status.value) {
                in 200..299 -> {
                    val dto = response
                        .body<List<FaqEntryDto>>()
                    return HttpResult.Success(dto)
                }

                401 -> {
                    // Only a bearer-authenticated call drops the stored access token on 401; calls
                    // with other auth types keep it and just report the response body.
                    if(withAuthType is AuthType.Bearer ) {
                        invalidateAccessToken()
                        return HttpResult.Error.ClientError(
                            endpoint,
                            response.status.value,
                            Strings.session_expired
                        )
                    } else {
                        return HttpResult.Error.ClientError(
                            endpoint,
                            response.status.value,
                            "${response.bodyAsText()} (${response.status.value})"
                        )
                    }
                }

                // 403 becomes a Failure carrying no status code, unlike the other 4xx codes.
                403 -> return HttpResult.Error.Failure(endpoint, message = Strings.error_connection_forbidden)

                in 400..499 -> return HttpResult.Error.ClientError(
                    endpoint,
                    response.status.value,
                    "${response.bodyAsText()} (${response.status.value})"
                )

                else -> return HttpResult.Error.ServerError(
                    endpoint,
                    "${response.bodyAsText()} (${response.status.value})"
                )
            }

        } catch (t: Throwable) {
            // Every Throwable is caught, including body deserialization errors from the 2xx
            // branch; a lost connection returns a localized message without logging, anything else
            // is logged first.
            return if(isMissingInternetConnectionError(t)) {
                HttpResult.Error.Failure(endpoint, t, Strings.missing_internet_connection)
            } else {
                log.e(t) {"Exception while calling $endpoint"}
                HttpResult.Error.Failure(endpoint, t)
            }
        }
    }
}
