/*
 * Registers the shared networking graph in Koin: a base URL string, token provider, JSON handler,
 * header injector and HTTP client, each built once, plus HTTP services built anew on each
 * injection. Koin matches each get() to a constructor parameter by type, so every service shares
 * the same client.
 */
package it.alriro.networking

import co.touchlab.kermit.Logger
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngineFactory
import it.alriro.Database
import it.alriro.Platform
import it.alriro.config.BuildConfiguration
import it.alriro.config.SharedLocale
import it.alriro.networking.service.AppointmentHttpService
import it.alriro.networking.service.AuthHttpService
import it.alriro.networking.service.AuxiliaryHttpService
import it.alriro.networking.service.ContentHttpService
import it.alriro.networking.service.PatientHttpService
import it.alriro.networking.service.PrescriptionHttpService
import it.alriro.networking.service.UserProfileHttpService
import it.alriro.utils.AppDataManager
import it.alriro.viewmodel.support.AppSettings
import kotlinx.serialization.json.Json
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

fun networkingModule(): Module = module {

    // GENERICS
    // The system property "alriro.baseUrl" points the app at another server (the stub server in tests and runs).
    single<String> { System.getProperty("alriro.baseUrl") ?: get<BuildConfiguration>().appEnvironment.mpBaseUrl }
    single { TokenProvider(get(), get()) }
    single { provideJsonHandler() }
    single { HttpHeaderInjector(get(), get(), get()) }
    // The last argument is resolved with "HttpClientMp" passed as a definition parameter; the
    // engine factory comes from the platform module.
    single { provideHttpClient(get(), get(), get(), get(), get(), get { parametersOf("HttpClientMp") }) }

    // SERVICES
    factory { AppointmentHttpService(get(), get()) }
    factory { AuthHttpService(get(), get()) }
    factory { ContentHttpService(get(), get()) }
    factory { PatientHttpService(get(), get()) }
    factory { PrescriptionHttpService(get(), get()) }
    factory { AuxiliaryHttpService(get(), get(), get()) }
    factory { UserProfileHttpService(get(), get()) }
}
