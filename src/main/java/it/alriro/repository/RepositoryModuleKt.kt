/*
 * Declares a Koin module registering each repository as a single shared instance, built on first
 * request with its database and other dependencies resolved through get().
 */
@file:JvmName("RepositoryModuleKt")

package it.alriro.repository

import org.koin.core.module.Module
import org.koin.dsl.module

fun repositoryModule(): Module {
    return module {
        single { AppointmentRepository(database = get()) }
        single { AuxiliaryRepository(database = get(), jsonHandler = get(), securitySettings = get()) }
        single { AuthRepository(database = get()) }
        single { ContentRepository(database = get()) }
        single { PatientRepository(database = get(), jsonHandler = get(), summaryTransformations = get()) }
        single { PrescriptionRepository(database = get()) }
    }
}
