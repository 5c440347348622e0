package it.alriro.networking

import co.touchlab.kermit.Logger

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.appendIfNameAbsent

import it.alriro.viewmodel.support.AppSettings

import kotlin.time.Duration.Companion.seconds

import kotlinx.serialization.json.Json

/**
 * Provides an [HttpClient] instance configured for making network requests.
 *
 * The client is configured with:
 * - A default request configuration that injects headers and appends the latest Firebase token, if any.
 * - A JSON content negotiation handler using [Json] from kotlinx-serialization.
 * - timeouts configured to 15 seconds.
 * - logging of request and response details at all levels using [Logger].
 *
 * The client can be used to make requests to the specified base URL using the specified headers and JSON handler.
 */
fun provideHttpClient(
    engine: HttpClientEngineFactory<*>,
    baseUrl: String,
    jsonHandler: Json,
    headerInjector: HttpHeaderInjector,
    appSettings: AppSettings,
    kermit: Logger,
) = HttpClient(engine) {
    this.defaultRequest {
        url(baseUrl)

        // Runs before the token step, so headers the injector sets are in place first; all of them
        // skip names already present.
        headerInjector.inject(this)

        // Uses appendIfNameAbsent, so a request that sets its own fcm-token header keeps it. The
        // token is read from appSettings for each request, not once when the client is built.
        appSettings.latestFirebaseToken?.let { token ->
            this.headers.appendIfNameAbsent("fcm-token", token)
        }
    }

    this.install(ContentNegotiation) {
        json(jsonHandler)
    }

    // 15.seconds.inWholeMilliseconds is 15000, applied to connect, whole-request and socket
    // inactivity alike.
    this.install(HttpTimeout) {
        connectTimeoutMillis = 15.seconds.inWholeMilliseconds
        requestTimeoutMillis = 15.seconds.inWholeMilliseconds
        socketTimeoutMillis = 15.seconds.inWholeMilliseconds
    }

    // LogLevel.ALL includes headers and bodies, so fcm-token and device details reach the log at
    // Verbose level; release builds hide them only through the logger's Assert threshold.
    this.install(Logging) {
        level = LogLevel.ALL
        logger =
            object : io.ktor.client.plugins.logging.Logger {
                override fun log(message: String) {
                    kermit.v(tag = kermit.tag) { message }
                }
            }
    }
}

fun provideJsonHandler(): Json =
    Json {
        prettyPrint = true
        // Lenient parsing and ignoring unknown keys let responses with extra fields or loose JSON
        // syntax still decode.
        isLenient = true
        ignoreUnknownKeys = true
    }
