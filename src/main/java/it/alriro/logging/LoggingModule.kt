package it.alriro.logging

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import co.touchlab.kermit.loggerConfigInit

import it.alriro.config.BuildConfiguration

import org.koin.dsl.module

/**
 * [Logger] module configuration.
 * In release builds all logging is disabled by raising the minimum severity to [Severity.Assert].
 */
fun loggingModule() =
    module {
        factory<Logger> { (tag: String) ->
            val buildConfiguration: BuildConfiguration = get()

            // In debug builds the logger carries the caller's tag; in release builds the tag is
            // dropped because nothing below Assert is ever written.
            if (buildConfiguration.isDebug) {
                Logger.withTag(tag)
            } else {
                Logger(
                    loggerConfigInit(
                        minSeverity = Severity.Assert,
                    ),
                )
            }
        }
    }
