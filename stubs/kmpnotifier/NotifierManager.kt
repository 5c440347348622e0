// Stand-in for the push-notification service (the notifier library over a cloud push service),
// which can't run here: it keeps a token of its own per install and hands notification intents
// that the app passes to it on to the listener last added by each caller. Nothing is pushed or shown.
package com.pellalix.kmpnotifier.notification

import android.content.Context
import com.pellalix.kmpnotifier.notification.configuration.NotificationPlatformConfiguration
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object NotifierManager {

    /**
     * The app's callers (HomeActivity, the preload) add a listener each time a screen is made ready;
     * only the last one that each caller added is kept, keyed by its class, until it is removed.
     */
    private val listeners = ConcurrentHashMap<Class<*>, Listener>()

    var configuration: NotificationPlatformConfiguration? = null
        private set

    fun initialize(configuration: NotificationPlatformConfiguration) {
        this.configuration = configuration
    }

    fun addListener(listener: Listener) {
        listeners[listener.javaClass] = listener
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener.javaClass, listener)
    }

    internal fun forEachListener(action: (Listener) -> Unit) = listeners.values.forEach(action)

    fun getPushNotifier(): PushNotifier = InstallTokenNotifier

    interface Listener {
        fun onNewToken(token: String) {}
        fun onPushNotification(title: String?, body: String?) {}
        fun onPayloadData(data: Map<String, *>) {}
        fun onNotificationClicked(data: Map<String, *>) {}
    }

    interface PushNotifier {
        suspend fun getToken(): String
        suspend fun deleteMyToken()
    }

    /**
     * The token is a random id kept in the app's preferences until deleteMyToken; a new one is
     * announced to the listeners through onNewToken. The context comes from Koin (androidContext).
     */
    private object InstallTokenNotifier : PushNotifier, KoinComponent {
        private const val KEY_TOKEN = "push_token"
        private val context: Context by inject()
        private val preferences by lazy { context.getSharedPreferences("kmpnotifier", Context.MODE_PRIVATE) }

        override suspend fun getToken(): String = synchronized(this) {
            preferences.getString(KEY_TOKEN, null) ?: UUID.randomUUID().toString().also { token ->
                preferences.edit().putString(KEY_TOKEN, token).apply()
                forEachListener { it.onNewToken(token) }
            }
        }

        override suspend fun deleteMyToken() {
            preferences.edit().remove(KEY_TOKEN).apply()
        }
    }
}
