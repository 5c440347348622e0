/*
 * Abstracts sending an Android broadcast Intent, resolved from Koin by sendBroadcastMessage.
 */
package it.alriro.utils

import android.content.Intent

interface BroadcastHelper {
    fun sendBroadcast(intent: Intent)
}
