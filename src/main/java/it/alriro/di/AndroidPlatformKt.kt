/*
 * Classifies the running device: getIdiom maps the UiModeManager's current mode type to an idiom
 * label, falling back to a Tablet/Phone split from a boolean resource, and isEmulator matches
 * Build fields against substrings seen on emulators.
 */
package it.alriro.di

import android.app.Application
import android.app.UiModeManager
import android.content.res.Configuration
import android.os.Build
import androidx.core.content.ContextCompat
import it.alriro.R

/**
 * If the service lookup returns null, the mode type is null and the else branch chooses Tablet or
 * Phone from R.bool.isTablet; normal mode also lands there.
 */
internal fun getIdiom(application: Application): String = when (ContextCompat.getSystemService(application, UiModeManager::class.java)?.currentModeType) {
    Configuration.UI_MODE_TYPE_TELEVISION -> "TV"
    Configuration.UI_MODE_TYPE_DESK -> "DesktopMode"
    Configuration.UI_MODE_TYPE_VR_HEADSET -> "VrHeadset"
    // Watch, car and appliance modes all share one label.
    Configuration.UI_MODE_TYPE_WATCH,
    Configuration.UI_MODE_TYPE_CAR,
    Configuration.UI_MODE_TYPE_APPLIANCE,
    -> "Unsupported"
    else -> if (application.resources.getBoolean(R.bool.isTablet)) "Tablet" else "Phone"
}

// Heuristic check of build properties known from common emulators
internal fun isEmulator(): Boolean =
    (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") ||
        Build.HARDWARE.containsAny("goldfish", "ranchu") ||
        Build.MODEL.containsAny("google_sdk", "Emulator", "Android SDK built for x86") ||
        Build.MANUFACTURER.contains("Genymotion") || Build.PRODUCT.containsAny(
        "sdk_google",
        "google_sdk",
        "sdk",
        "sdk_x86",
        "sdk_gphone64_arm64",
        "vbox86p",
        "emulator",
        "simulator",
    )

/**
 * Plain case-sensitive substring matching; with no items it returns false.
 */
private fun String.containsAny(
    vararg items: String,
): Boolean = items.any { item -> this.contains(item) }
