/*
 * Registers one Koin singleton per transformation class, and each get() is filled from another
 * definition in the same container.
 */
@file:JvmName("TransformationModuleKt")

package it.alriro.transformations

import org.koin.core.module.Module
import org.koin.dsl.module

fun transformationModule(): Module =
    module {
        single { AuxiliaryTransformations(get(), get()) }
        single { ContentTransformations(get(), get(), get()) }
        single { RequestTransformations(get()) }
        single { SummaryTransformations(get()) }
    }
