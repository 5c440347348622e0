/*
 * Stores an access code, a biometric flag and a security question and answer in one named
 * key-value store, and exposes whether a code is set both as a property and as a flow. getClean
 * trims and lowercases codes before saving and on reading, so "  AbC1 " is stored and returned as
 * "abc1". Setting a code that cleans to null also wipes the biometric flag, the question and the
 * answer.
 */
package it.alriro.viewmodel.support

import com.russhwolf.settings.ObservableSettings
import com.russhwolf.settings.Settings
import com.russhwolf.settings.coroutines.getStringOrNullFlow
import it.alriro.utils.takeIfNotBlank
import kotlinx.coroutines.flow.Flow

class SecuritySettings(
    private val settingsFactory: Settings.Factory
) {
    /**
     * The factory must return an ObservableSettings or the cast throws. The store is created
     * during construction, because the isAccessCodeEnabledFlow initializer reads it.
     */
    private val settings: ObservableSettings by lazy {
        settingsFactory.create(
            PREFERENCES_NAME
        ) as ObservableSettings
    }

    companion object {
        private const val PREFERENCES_NAME = "SecurityPreferences"

        private const val ACCESS_CODE = "key.accessCode"
        private const val BIOMETRIC_ENABLED = "key.biometricEnabled"
        private const val SECURITY_QUESTION = "key.securityQuestion"
        private const val SECURITY_RESPONSE = "key.securityResponse"
    }

    val isAccessCodeEnabledFlow: Flow<Boolean> =
        AccessCodeEnabledFlow(
            settings.getStringOrNullFlow(ACCESS_CODE), this
        )

    val isAccessCodeEnabled: Boolean get() = accessCode != null

    var accessCode: String?
        get() {
            return settings.getStringOrNull(ACCESS_CODE)?.let { getClean(it) }
        }
        set(accessCode) {
            // A null argument, or one that cleans to null, goes to removeCode instead of being
            // stored. putString returns Unit, so the elvis branch runs only in that case.
            accessCode?.let { getClean(it) }?.takeIfNotBlank()?.let { clean ->
                settings.putString(ACCESS_CODE, clean)
            } ?: run {
                removeCode()
            }
        }

    var securityQuestion: String?
        get() {
            return settings.getStringOrNull(SECURITY_QUESTION).takeIfNotBlank()?.let { getClean(it) }
        }
        set(question) {
            question?.let {
                settings.putString(SECURITY_QUESTION, it)
            } ?: run {
                settings.remove(SECURITY_QUESTION)
            }
        }

    var securityResponse: String?
        get() {
            return settings.getStringOrNull(SECURITY_RESPONSE).takeIfNotBlank()?.let { getClean(it) }
        }
        set(response) {
            response?.let {
                settings.putString(SECURITY_RESPONSE, it)
            } ?: run {
                settings.remove(SECURITY_RESPONSE)
            }
        }

    var isBiometricEnabled: Boolean
        get() {
            return settings.getBoolean(BIOMETRIC_ENABLED, false)
        }
        set(enabled) {
            settings.putBoolean(BIOMETRIC_ENABLED, enabled)
        }

    private fun removeCode() {
        settings.remove(ACCESS_CODE)
        settings.remove(BIOMETRIC_ENABLED)
        settings.remove(SECURITY_QUESTION)
        settings.remove(SECURITY_RESPONSE)
    }

    internal fun getClean(text: String): String? {
        return text.trim().lowercase().takeIfNotBlank()
    }

    /**
     * Removes every key in the SecurityPreferences store, including the access code and the
     * biometric flag.
     */
    fun clear() {
        settings.clear()
    }
}
