/*
 * Stamps each default request with a JSON content type plus build, locale and device headers.
 * provideHttpClient calls inject from its defaultRequest block, before it adds the fcm-token
 * header.
 */
package it.alriro.networking

import io.ktor.client.plugins.DefaultRequest
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.util.appendIfNameAbsent

import it.alriro.Platform
import it.alriro.config.BuildConfiguration
import it.alriro.config.SharedLocale

class HttpHeaderInjector(
    private val platform: Platform,
    private val buildConfig: BuildConfiguration,
    private val locale: SharedLocale,
) {
    fun inject(requestBuilder: DefaultRequest.DefaultRequestBuilder) {
        requestBuilder.contentType(ContentType.Application.Json)

        // appendIfNameAbsent leaves any header of the same name that is already set untouched, so
        // these values only fill gaps.
        requestBuilder.headers.appendIfNameAbsent("client-version", "${buildConfig.appBuildNumber}")
        // A null language or country is sent as an empty header value rather than being left out.
        requestBuilder.headers.appendIfNameAbsent("device-language", locale.language ?: "")
        requestBuilder.headers.appendIfNameAbsent("device-region", locale.country ?: "")
        requestBuilder.headers.appendIfNameAbsent("runtime-platform", platform.name)

        requestBuilder.headers.appendIfNameAbsent("device-idiom", platform.idiom)
        requestBuilder.headers.appendIfNameAbsent("device-model", platform.model)
        requestBuilder.headers.appendIfNameAbsent("device-manufacturer", platform.manufacturer)
        requestBuilder.headers.appendIfNameAbsent("device-os-version", platform.osVersion)
        // The boolean isPhysical becomes the text Physical or Emulated.
        requestBuilder.headers.appendIfNameAbsent(
            "device-type",
            if (platform.isPhysical) "Physical" else "Emulated",
        )
        requestBuilder.headers.appendIfNameAbsent("device-platform", platform.name)
    }
}
