/*
 * Declares the Koin module for Android-side dependencies: build metadata read from the package
 * manager, the device Platform, an attachment icon drawable cache and a broadcast helper. Singles
 * are built once on first request, while factories build a new instance per injection.
 */
package it.alriro.di

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.collection.LruCache
import it.alriro.Platform
import it.alriro.auth.BroadcastHelperAndroid
import it.alriro.components.AttachmentIcon
import it.alriro.components.DrawableCache
import it.alriro.config.AppEnvironment
import it.alriro.config.BuildConfiguration
import it.alriro.utils.BroadcastHelper
import org.koin.android.ext.koin.androidApplication
import org.koin.core.module.Module
import org.koin.core.qualifier.Qualifier
import org.koin.dsl.module

fun appModule(): Module =
    module {

        single<BuildConfiguration> {
            // Null when the package lookup fails; every field below then falls back to a default.
            val packageInfo: PackageInfo? = get<Context>().pkgInfo
            val versionCode: Number? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo?.longVersionCode
                } else {
                    packageInfo?.versionCode
                }
            // Missing package info is treated as a debug build
            val isDebugBuild: Boolean =
                packageInfo?.applicationInfo?.flags?.and(ApplicationInfo.FLAG_DEBUGGABLE) != 0

            // With no package info this gives isDebug true, build number 0, an empty version and
            // Stage.
            BuildConfiguration(
                isDebug = isDebugBuild,
                appBuildNumber = versionCode?.toLong() ?: 0L,
                appBuildVersion = packageInfo?.versionName ?: "",
                appEnvironment = if (isDebugBuild) {
                    AppEnvironment.Stage
                } else {
                    AppEnvironment.Production
                },
            )
        }

        single<Platform> { AndroidPlatform(get<Application>()) }

        single<LruCache<*, *>>(qualifier = AttachmentIcon.ID) { DrawableCache.provideCache() }
        // The qualifier passed at injection picks the cache; only AttachmentIcon.ID is registered
        // here, so every DrawableCache built with it shares that one LruCache.
        factory<DrawableCache> { (cacheId: Qualifier) ->
            DrawableCache(
                get<Context>(),
                get<LruCache<String, Drawable>>(cacheId),
            )
        }

        factory<BroadcastHelper> { BroadcastHelperAndroid(androidApplication()) }
    }

private val Context.pkgInfo: PackageInfo?
    get() = try {
        packageManager.getPackageInfo(packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        // The failure is only printed, and callers get null.
        e.printStackTrace()
        null
    }
