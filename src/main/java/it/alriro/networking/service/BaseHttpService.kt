/*
 * Wraps a shared Ktor HttpClient in typed calls that return HttpResult instead of throwing. The
 * get, post, patch, put and delete helpers all delegate to httpCall. httpCall builds the request,
 * attaches credentials through withAuthType, runs on the IO dispatcher and maps the status code to
 * Success, ClientError, Failure or ServerError. handleHttpResponse applies the same mapping to a
 * response that was received elsewhere. The TokenProvider is the shared state: withAuthType reads
 * the access token from it, and a 401 on a bearer call invalidates it. downloadFile streams a GET
 * body into a file, and withPathParams fills ":name" placeholders in endpoint strings.
 */
package it.alriro.networking.service

import co.touchlab.kermit.Logger
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.onDownload
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.util.InternalAPI
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.ByteReadChannel
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.TokenProvider
import it.alriro.utils.ifNotBlank
import it.alriro.utils.injectLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import org.koin.core.component.KoinComponent
import kotlin.coroutines.cancellation.CancellationException

/**
 * Subclasses pass the tag for their logger. httpClient, log, invalidateAccessToken and
 * withAuthType are public because the protected inline helpers are inlined into subclasses and
 * cannot reference private members.
 */
abstract class BaseHttpService(
    tag: String,
    val httpClient: HttpClient,
    private val tokenProvider: TokenProvider,
) : KoinComponent {

    /**
     * Selects the credentials that withAuthType attaches: none, the fixed API key plus an
     * installation id, the provider's current access token, or an explicit bearer token from the
     * caller.
     */
    sealed interface AuthType {
        data object None : AuthType
        data class ApiKey(val installationId: String) : AuthType

        /**
         * Both bearer variants count as Bearer when a 401 arrives, so a rejected Custom token also
         * invalidates the provider's stored token.
         */
        sealed interface Bearer : AuthType {
            data object Default : Bearer
            data class Custom(val token: String) : Bearer
        }
    }

    val log: Logger by injectLogger(tag)

    /**
     * Version path prefixes; for example, V1 + "/users" gives "/api/v1/users".
     */
    companion object ApiVersions {
        const val V1 = "/api/v1"
        const val V2 = "/api/v2"
    }

    /**
     * Holds the value sent in the X-API-Key header for AuthType.ApiKey requests.
     */
    private object Secret {
        const val API_KEY = "YOUR_API_KEY"
    }

    /**
     * The opt-in is needed because setting body and bodyType directly on the request builder is
     * marked as internal Ktor API. Res is reified so the 2xx branch can both compare it against
     * Unit and deserialize with response.body<Res>(). Every outcome comes back as an HttpResult,
     * including thrown exceptions other than cancellation.
     */
    @OptIn(InternalAPI::class)
    protected suspend inline fun <reified Res> httpCall(
        endpoint: String,
        queryParams: Map<String, String>?,
        requestBody: Any?,
        withAuthType: AuthType,
        additionalHeaders: Map<String, String>?,
        method: HttpMethod,
    ): HttpResult<Res> {
        // The whole exchange runs on Dispatchers.IO, including reading error bodies, so callers
        // need not switch dispatchers themselves.
        return withContext(Dispatchers.IO) {
            try {
                val response: HttpResponse = httpClient.request {
                    url(endpoint)

                    this.method = method

                    queryParams?.forEach { (k, v) ->
                        parameter(k, v)
                    }

                    // A null body leaves the request without content, and get and delete rely on
                    // this.
                    if (requestBody != null) {
                        when (requestBody) {
                            is OutgoingContent -> {
                                // OutgoingContent is sent as is, without a body type
                                body = requestBody
                                // OutgoingContent already carries its own bytes and headers, so no
                                // type info is attached and it goes out exactly as built.
                                bodyType = null
                            }

                            else -> {
                                // Normal object case
                                body = requestBody
                                // Any other object is tagged only as Any, which leaves its
                                // conversion to whatever plugins the injected client has
                                // installed.
                                bodyType = typeInfo<Any>()
                            }
                        }
                    }

                    // Headers are appended, not set, so a caller-supplied Authorization header
                    // plus a bearer auth type results in two Authorization values.
                    additionalHeaders?.forEach { (k, v) ->
                        headers.append(k, v)
                    }

                    withAuthType(withAuthType)
                }

                // Branches are tried in order, so 401 and 403 are caught before the general
                // 400–499 range. Anything outside 200–499, such as 302 or 503, ends in
                // ServerError.
                when (response.status.value) {
                    in HttpStatusCode.OK.value..<HttpStatusCode.MultipleChoices.value -> {
                        // 2xx Success
                        if (Res::class == Unit::class) {
                            // For Unit the body is never read, so an empty success body needs no
                            // deserializing.
                            return@withContext HttpResult.Success(data = Unit as Res)
                        }

                        // If deserialization fails here, it throws, and the catch block below
                        // turns the exception into a Failure.
                        return@withContext HttpResult.Success(data = response.body<Res>())
                    }

                    HttpStatusCode.Unauthorized.value -> {
                        // With bearer auth, the stored token is invalidated before the error is
                        // returned, and the message is the localized session-expired text rather
                        // than the server body.
                        return@withContext if (withAuthType is AuthType.Bearer) {
                            invalidateAccessToken()
                            HttpResult.Error.ClientError(
                                url = endpoint,
                                statusCode = response.status.value,
                                errorMessage = Strings.session_expired
                            )
                        } else {
                            // For None or ApiKey, the message is the response text followed by the
                            // code, e.g. "invalid key (401)".
                            HttpResult.Error.ClientError(
                                url = endpoint,
                                statusCode = response.status.value,
                                errorMessage = "${response.bodyAsText()} (${response.status.value})"
                            )
                        }
                    }

                    // A 403 yields Failure with the localized forbidden text and carries no status
                    // code or body.
                    HttpStatusCode.Forbidden.value -> {
                        return@withContext HttpResult.Error.Failure(
                            url = endpoint,
                            errorMessage = Strings.error_connection_forbidden
                        )
                    }

                    in HttpStatusCode.BadRequest.value..<HttpStatusCode.InternalServerError.value -> {
                        // For example, a 404 with body "not found" gives a ClientError whose
                        // message is "not found (404)".
                        return@withContext HttpResult.Error.ClientError(
                            url = endpoint,
                            statusCode = response.status.value,
                            errorMessage = "${response.bodyAsText()} (${response.status.value})"
                        )
                    }

                    else -> {
                        return@withContext HttpResult.Error.ServerError(
                            url = endpoint,
                            errorMessage = "${response.bodyAsText()} (${response.status.value})"
                        )
                    }
                }
            } catch (throwable: Throwable) {
                // Cancellation is rethrown so that coroutine cancellation still propagates instead
                // of becoming a Failure result.
                if (throwable is CancellationException) throw throwable

                // Connection-loss errors get the localized missing-connection message and are not
                // logged. Every other throwable is logged with the endpoint and returned without a
                // message.
                if (throwable.isMissingInternetConnectionError()) {
                    return@withContext HttpResult.Error.Failure(
                        url = endpoint,
                        error = throwable,
                        errorMessage = Strings.missing_internet_connection
                    )
                } else {
                    log.e(throwable) { "Exception while calling $endpoint" }

                    return@withContext HttpResult.Error.Failure(
                        url = endpoint,
                        error = throwable
                    )
                }
            }
        }
    }

    /**
     * Applies the same status mapping as httpCall to a response that has already been received. It
     * does no dispatcher switch and no exception handling, so a failing body read or
     * deserialization throws to the caller.
     */
    protected suspend inline fun <reified Res> handleHttpResponse(
        endpoint: String,
        withAuthType: AuthType,
        response: HttpResponse
    ): HttpResult<Res> {
        when (response.status.value) {
            in HttpStatusCode.OK.value..<HttpStatusCode.MultipleChoices.value -> {
                // 2xx Success
                if (Res::class == Unit::class) {
                    return HttpResult.Success(data = Unit as Res)
                }

                return HttpResult.Success(data = response.body<Res>())
            }

            HttpStatusCode.Unauthorized.value -> {
                return if (withAuthType is AuthType.Bearer) {
                    invalidateAccessToken()
                    HttpResult.Error.ClientError(
                        url = endpoint,
                        statusCode = response.status.value,
                        errorMessage = Strings.session_expired
                    )
                } else {
                    HttpResult.Error.ClientError(
                        url = endpoint,
                        statusCode = response.status.value,
                        errorMessage = "${response.bodyAsText()} (${response.status.value})"
                    )
                }
            }

            HttpStatusCode.Forbidden.value -> {
                return HttpResult.Error.Failure(
                    url = endpoint,
                    errorMessage = Strings.error_connection_forbidden
                )
            }

            in HttpStatusCode.BadRequest.value..<HttpStatusCode.InternalServerError.value -> {
                return HttpResult.Error.ClientError(
                    url = endpoint,
                    statusCode = response.status.value,
                    errorMessage = "${response.bodyAsText()} (${response.status.value})"
                )
            }

            else -> {
                return HttpResult.Error.ServerError(
                    url = endpoint,
                    errorMessage = "${response.bodyAsText()} (${response.status.value})"
                )
            }
        }
    }

    /**
     * Called by both status mappers on a 401 from a bearer request.
     */
    suspend fun invalidateAccessToken() {
        tokenProvider.invalidateAccessToken()
    }

    /**
     * Must be called inside a request builder; it only appends headers and never replaces existing
     * ones.
     */
    fun HttpRequestBuilder.withAuthType(type: AuthType) {
        when (type) {
            AuthType.None -> {
                //No auth header
            }

            is AuthType.Bearer.Default -> {
                // An exception from the token provider is logged and swallowed, so the request is
                // still sent, only without an Authorization header.
                runCatching {
                    // A null or blank token also adds no header.
                    tokenProvider.getAccessToken()?.ifNotBlank { token ->
                        headers.append("Authorization", "Bearer $token")
                    }
                }.onFailure {
                    log.e(it) { "Throwable while adding auth token" }
                }
            }

            is AuthType.Bearer.Custom -> {
                headers.append("Authorization", "Bearer ${type.token}")
            }

            is AuthType.ApiKey -> {
                // Both headers always go together, and the installation id comes from the AuthType
                // instance.
                headers.append("X-API-Key", Secret.API_KEY)
                headers.append("X-Installation-Id", type.installationId)
            }
        }
    }

    /**
     * Bearer.Default is the default for all five verb helpers, so unauthenticated calls must pass
     * AuthType.None explicitly.
     */
    protected suspend inline fun <reified Res> get(
        endpoint: String,
        queryParams: Map<String, String>? = null,
        withAuthType: AuthType = AuthType.Bearer.Default,
        additionalHeaders: Map<String, String>? = null
    ): HttpResult<Res> =
        httpCall(
            endpoint = endpoint,
            queryParams = queryParams,
            requestBody = null,
            withAuthType = withAuthType,
            additionalHeaders = additionalHeaders,
            method = HttpMethod.Get,
        )

    /**
     * post, patch and put differ only in method; requestBody has no default and may be null.
     */
    protected suspend inline fun <reified Res> post(
        endpoint: String,
        queryParams: Map<String, String>? = null,
        requestBody: Any?,
        withAuthType: AuthType = AuthType.Bearer.Default,
        additionalHeaders: Map<String, String>? = null
    ): HttpResult<Res> =
        httpCall(
            endpoint = endpoint,
            queryParams = queryParams,
            requestBody = requestBody,
            withAuthType = withAuthType,
            additionalHeaders = additionalHeaders,
            method = HttpMethod.Post,
        )

    protected suspend inline fun <reified Res> patch(
        endpoint: String,
        queryParams: Map<String, String>? = null,
        requestBody: Any?,
        withAuthType: AuthType = AuthType.Bearer.Default,
        additionalHeaders: Map<String, String>? = null
    ): HttpResult<Res> =
        httpCall(
            endpoint = endpoint,
            queryParams = queryParams,
            requestBody = requestBody,
            withAuthType = withAuthType,
            additionalHeaders = additionalHeaders,
            method = HttpMethod.Patch,
        )

    protected suspend inline fun <reified Res> put(
        endpoint: String,
        queryParams: Map<String, String>? = null,
        requestBody: Any?,
        withAuthType: AuthType = AuthType.Bearer.Default,
        additionalHeaders: Map<String, String>? = null
    ): HttpResult<Res> =
        httpCall(
            endpoint = endpoint,
            queryParams = queryParams,
            requestBody = requestBody,
            withAuthType = withAuthType,
            additionalHeaders = additionalHeaders,
            method = HttpMethod.Put,
        )

    protected suspend inline fun <reified Res> delete(
        endpoint: String,
        queryParams: Map<String, String>? = null,
        withAuthType: AuthType = AuthType.Bearer.Default,
        additionalHeaders: Map<String, String>? = null
    ): HttpResult<Res> =
        httpCall(
            endpoint = endpoint,
            queryParams = queryParams,
            requestBody = null,
            withAuthType = withAuthType,
            additionalHeaders = additionalHeaders,
            method = HttpMethod.Delete,
        )

    /**
     * Streams a GET response body into downloadPath on the IO dispatcher. The optional callback
     * receives the bytes received so far and the content length as the download proceeds.
     */
    protected suspend fun downloadFile(
        remoteUrl: String,
        downloadPath: Path,
        withAuthType: AuthType,
        notifyDownloadState: (suspend (bytesSentTotal: Long, contentLength: Long) -> Unit)?
    ) = withContext(Dispatchers.IO) {
        val response = httpClient.request {

            withAuthType(withAuthType)

            // Without a callback, no progress listener is installed.
            if (notifyDownloadState != null) {
                onDownload(notifyDownloadState)
            }

            url(remoteUrl)
            method = HttpMethod.Get
        }

        // Reading through a channel avoids holding the whole body in memory.
        val inputStream: ByteReadChannel = response.bodyAsChannel()

        // The sink opens the file for writing and, in the default non-append mode, replaces any
        // existing content.
        val sink =
            SystemFileSystem.sink(downloadPath).buffered() // Open the file for writing

        // Each read copies at most 16 KiB.
        val buffer = ByteArray(16384)
        var bytes: Int

        try {
            // readAvailable returns -1 once the channel is closed and drained, which ends the
            // loop. Each non-negative count is written as is.
            while (inputStream.readAvailable(
                    buffer,
                    0,
                    buffer.size
                ).also { bytes = it } >= 0
            ) {
                sink.write(
                    buffer,
                    0,
                    bytes
                )
            }
        } finally {
            // The file is closed even if reading or writing throws, which flushes the buffered
            // bytes written so far.
            sink.close()
        }
    }

    /**
     * Replaces each ":name" placeholder with its value, and the key works with or without the
     * leading colon. For example, "/users/:id".withPathParams("id" to 42) gives "/users/42", while
     * a null value gives "/users/".
     */
    protected fun String.withPathParams(vararg params: Pair<String, Any?>): String {
        var url = this
        // The key is compiled as a regular expression and every match is replaced, so characters
        // with regex meaning in a name act as pattern syntax.
        params.forEach { (path, value) ->
            url = Regex(":$path".takeIf { !path.startsWith(":") } ?: path).replace(
                url,
                value?.toString().orEmpty()
            )
        }
        return url
    }
}
