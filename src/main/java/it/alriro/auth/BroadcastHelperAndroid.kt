/*
 * Implements BroadcastHelper by sending intents through LocalBroadcastManager, so they reach only
 * receivers registered within this app's process.
 */
package it.alriro.auth

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import it.alriro.utils.BroadcastHelper

class BroadcastHelperAndroid(private val appContext: Context) : BroadcastHelper {
    override fun sendBroadcast(intent: Intent) {
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
    }
}
