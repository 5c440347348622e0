/*
 * Koin module providing one TimeZone, taken from the system default when first requested.
 */
package it.alriro.config

import kotlinx.datetime.TimeZone

import org.koin.core.module.Module
import org.koin.dsl.module

public fun configModule(): Module {
    return module {
        single<TimeZone> { TimeZone.currentSystemDefault() }
    }
}
