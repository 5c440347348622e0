// Stand-in for the push-notification service (the notifier library over a cloud push service),
// which can't run here: it keeps a token of its own per install and hands notification intents
// that the app passes to it on to the listener last added. Nothing is pushed or shown.
package com.pellalix.kmpnotifier.notification

import android.content.Context
import com.pellalix.kmpnotifier.notification.configuration.NotificationPlatformConfiguration
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.UUID

object NotifierManager {

    /** The app adds a listener per HomeActivity made ready and removes none: only the last one added is kept. */
    @Volatile
    private var listener: Listener? = null

    var configuration: NotificationPlatformConfiguration? = null
        private set

    fun initialize(configuration: NotificationPlatformConfiguration) {
        this.configuration = configuration
    }

    fun addListener(listener: Listener) {
        this.listener = listener
    }

    internal fun forEachListener(action: (Listener) -> Unit) = listener?.let(action)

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
     * announced to the listener through onNewToken. The context comes from Koin (androidContext).
     */
    private object InstallTokenNotifier : PushNotifier, KoinComponent {
        private const val KEY_TOKEN = "push_token"
        private val context: Context by inject()
        private val preferences by lazy { context.getSharedPreferences("kmpnotifier", Context.MODE_PRIVATE) }

        override suspend fun getToken(): String = synchronized(this) {
            preferences.getString(KEY_TOKEN, null) ?: UUID.randomUUID().toString().also { token ->
                preferences.edit().putString(KEY_TOKEN, token).apply()
                listener?.onNewToken(token)
            }
        }

        override suspend fun deleteMyToken() {
            preferences.edit().remove(KEY_TOKEN).apply()
        }
    }
}
