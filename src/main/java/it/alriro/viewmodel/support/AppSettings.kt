/*
 * Persists a few installation, push-token and email strings in one named Settings store built from
 * the given factory. Every property reads a string and filters it through takeIfNotBlank, and each
 * setter writes null as an empty string. clear() wipes every key in the store at once.
 */
package it.alriro.viewmodel.support

import com.russhwolf.settings.Settings
import it.alriro.utils.takeIfNotBlank

class AppSettings(
    settingsFactory: Settings.Factory,
) {

    companion object {
        private const val PREFERENCES_NAME = "AppSettings"

        private const val INSTALLATION_ID = "key.installationId"
        private const val LATEST_FIREBASE_TOKEN = "key.latestFirebaseToken"
        private const val REGISTERED_FIREBASE_TOKEN = "key.registeredFirebaseToken"

        private const val EMAIL_TO_REGISTER = "key.emailToRegister"
        private const val EMAIL_TO_RESET = "key.emailToReset"
    }

    /**
     * Lazy, so the store is created only on the first property access or clear().
     */
    private val settings: Settings by lazy { settingsFactory.create(PREFERENCES_NAME) }

    var installationId: String?
        get() = settings.getStringOrNull(INSTALLATION_ID).takeIfNotBlank()
        set(value: String?) {
            // orEmpty turns null into an empty string, so the getter's blank filter decides how a
            // cleared key reads back.
            settings.putString(INSTALLATION_ID, value.orEmpty())
        }

    var latestFirebaseToken: String?
        get() = settings.getStringOrNull(LATEST_FIREBASE_TOKEN).takeIfNotBlank()
        set(value: String?) {
            settings.putString(LATEST_FIREBASE_TOKEN, value.orEmpty())
        }

    var registeredFirebaseToken: String?
        get() = settings.getStringOrNull(REGISTERED_FIREBASE_TOKEN).takeIfNotBlank()
        set(value: String?) {
            settings.putString(REGISTERED_FIREBASE_TOKEN, value.orEmpty())
        }

    var emailToRegister: String?
        get() = settings.getStringOrNull(EMAIL_TO_REGISTER).takeIfNotBlank()
        set(value: String?) {
            settings.putString(EMAIL_TO_REGISTER, value.orEmpty())
        }

    fun clear() {
        settings.clear()
    }
}
