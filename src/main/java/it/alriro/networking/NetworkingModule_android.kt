/*
 * Supplies the OkHttp engine factory to Koin on Android, created once for the app.
 */
package it.alriro.networking

import io.ktor.client.engine.HttpClientEngineConfig
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.okhttp.OkHttp
import org.koin.core.module.Module
import org.koin.dsl.module

fun androidNetworkingModule(): Module = module {

    single<HttpClientEngineFactory<HttpClientEngineConfig>> { OkHttp }
}
