/*
 * Registers one shared SharedPreferences-backed Settings.Factory, built from the Context that Koin
 * supplies.
 */
package it.alriro.utils

import com.russhwolf.settings.Settings
import com.russhwolf.settings.SharedPreferencesSettings
import org.koin.dsl.module

fun androidSettingsModule() = module {
    single<Settings.Factory> { SharedPreferencesSettings.Factory(get()) }
}
