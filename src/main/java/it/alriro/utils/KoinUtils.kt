/*
 * Holds Koin helpers shared across the app. They pick a mock or real implementation from the build
 * environment, list the common modules, and inject a Logger tagged by the caller.
 */
package it.alriro.utils

import co.touchlab.kermit.Logger
import it.alriro.config.AppEnvironment
import it.alriro.config.BuildConfiguration
import it.alriro.config.configModule
import it.alriro.database.databaseModule
import it.alriro.logging.loggingModule
import it.alriro.networking.networkingModule
import it.alriro.repository.repositoryModule
import it.alriro.transformations.transformationModule
import it.alriro.viewmodel.viewModelModule
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.core.scope.Scope

fun <T> Scope.provide(main: T, mock: T): T =
    get<BuildConfiguration>().appEnvironment.let {
        // Only AppEnvironment.Mock selects mock; every other environment gets main, and both
        // arguments are evaluated before the choice.
        when (it) {
            AppEnvironment.Mock -> mock

            else -> main
        }
    }


fun commonModules(): List<Module> = configModule() +
        databaseModule() +
        loggingModule() +
        networkingModule() +
        transformationModule() +
        repositoryModule() +
        viewModelModule()

/**
 * Injects a new Logger.
 */
fun KoinComponent.injectLogger(tag: String): Lazy<Logger> =
    inject { parametersOf(tag) }
