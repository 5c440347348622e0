/*
 * Reports the device as an Android Platform, reading model, maker, OS release and SDK level from
 * Build and taking the idiom and emulator status from getIdiom and isEmulator, all computed once
 * at construction.
 */
package it.alriro.di

import android.app.Application
import android.os.Build
import it.alriro.Platform
import it.alriro.PlatformType

class AndroidPlatform(application: Application) : Platform {
    override val type: PlatformType = PlatformType.Android

    override val name: String = "Android"

    override val idiom: String = getIdiom(application)

    override val model: String = Build.MODEL

    override val manufacturer: String = Build.MANUFACTURER

    override val osVersion: String = Build.VERSION.RELEASE.toString()

    override val sdkVersion: String = Build.VERSION.SDK_INT.toString()

    override val isPhysical: Boolean = !isEmulator()
}
