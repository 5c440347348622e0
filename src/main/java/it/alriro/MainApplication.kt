/*
 * Runs once at process start. It configures push notifications with the app icon and color, then
 * starts the Koin container with common, Android and app modules. It launches the update check
 * last, after the container exists.
 */
package it.alriro

import android.app.Application
import com.pellalix.kmpnotifier.notification.NotifierManager
import com.pellalix.kmpnotifier.notification.configuration.NotificationPlatformConfiguration
import it.alriro.android.di.getAndroidModules
import it.alriro.di.appModule
import it.alriro.updatechecker.AppUpdateCheckWorker
import it.alriro.utils.commonModules
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        NotifierManager.initialize(
            configuration = NotificationPlatformConfiguration.Android(
                notificationIconResId = R.drawable.ic_notification_24,
                showPushNotification = true,
                notificationIconColorResId = R.color.blue
            )
        )

        startKoin {
            // The Koin modules need the Android context registered here so they can inject
            // Context.
            androidContext(this@MainApplication)
            androidLogger()
            // The module lists are concatenated in this order into one list passed to Koin.
            modules(commonModules() + getAndroidModules() + appModule())
        }

        AppUpdateCheckWorker.launchWhenReady(this)
    }

    companion object {
        /**
         * Process-wide mutable value held in the companion. It starts at 0 and returns to 0
         * whenever the process restarts.
         */
        var navBarSize = 0
    }
}
