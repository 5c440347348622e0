/*
 * Collects the Android-side Koin modules for database, networking, resources and settings into one
 * list, concatenated in that order.
 */
package it.alriro.android.di

import it.alriro.database.androidDatabaseModule
import it.alriro.networking.androidNetworkingModule
import it.alriro.utils.androidResourceModule
import it.alriro.utils.androidSettingsModule

import org.koin.core.module.Module

fun getAndroidModules(): List<Module> = androidDatabaseModule() +
        androidNetworkingModule() +
        androidResourceModule() +
        androidSettingsModule()
