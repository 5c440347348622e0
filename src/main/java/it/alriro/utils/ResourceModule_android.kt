/*
 * Koin bindings that supply the device's current locale, a SharedLocale copied from its language
 * and country, and the Android ResourceResolver; all are factories, so each lookup reads the
 * configuration again.
 */
package it.alriro.utils

import android.app.Application
import android.content.Context
import android.os.Build
import it.alriro.config.SharedLocale
import java.util.Locale
import org.koin.dsl.module

fun androidResourceModule() = module {
    factory<Locale> { getAndroidLocale(get()) }
    factory<SharedLocale> {
        val locale: Locale = get()
        SharedLocale(language = locale.language, country = locale.country)
    }
    factory<ResourceResolver> { ResourceResolverAndroid(get<Application>(), get()) }
}

fun getAndroidLocale(context: Context) : java.util.Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    // Only the first locale in the configuration's list is used.
    context.resources.configuration.locales[0]
} else {
    @Suppress("DEPRECATION")
    context.resources.configuration.locale
}
