/*
 * Sends update-availability results over an in-process LocalBroadcastManager channel and turns
 * them into dialogs. sendUpdateRequiredBroadcast picks the mandatory or optional action from
 * isMandatory and attaches the message. A registered AppUpdateReceiver receives it and shows the
 * matching AppUpdateDialog on the activity its provider returns. register must come before the
 * send, since only receivers registered at that moment get the broadcast.
 */
package it.alriro.updatechecker

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import it.alriro.ui.UiUpdateAvailable

class AppUpdateReceiver(
        private val activityProvider: () -> Activity
        ) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when {
            // Returning on either null lets intent be smart-cast to non-null below.
            context == null -> return
            intent == null -> return
        }

        // A broadcast without the message extra is dropped and shows nothing.
        val updateMessage = intent.getStringExtra(EXTRA_UPDATE_MESSAGE)
            ?: return

        when (intent.action) {
            ACTION_UPDATE_AVAILABLE_MANDATORY -> {
                // The activity is fetched from the provider when the broadcast arrives, not when
                // the receiver is built.
                AppUpdateDialog.showMandatoryUpdate(activityProvider.invoke(), updateMessage)
            }
            ACTION_UPDATE_AVAILABLE_OPTIONAL -> {
                AppUpdateDialog.showOptionalUpdate(activityProvider.invoke(), updateMessage)
            }
        }
    }

    fun register(context: Context) = LocalBroadcastManager.getInstance(context)
        .registerReceiver(this, IntentFilter().also {
            it.addAction(ACTION_UPDATE_AVAILABLE_MANDATORY)
            it.addAction(ACTION_UPDATE_AVAILABLE_OPTIONAL)
        })

    fun unregister(context: Context) = LocalBroadcastManager.getInstance(context)
        .unregisterReceiver(this)

    companion object {
        private const val EXTRA_UPDATE_MESSAGE = "extra.UPDATE_MESSAGE"
        private const val ACTION_UPDATE_AVAILABLE_MANDATORY = "UPDATE_AVAILABLE_MANDATORY"
        private const val ACTION_UPDATE_AVAILABLE_OPTIONAL = "UPDATE_AVAILABLE_OPTIONAL"

        fun sendUpdateRequiredBroadcast(context: Context, updateAvailability: UiUpdateAvailable) {
            val intent = when {
                updateAvailability.isMandatory -> Intent(ACTION_UPDATE_AVAILABLE_MANDATORY)
                else -> Intent(ACTION_UPDATE_AVAILABLE_OPTIONAL)
            }

            intent.putExtra(EXTRA_UPDATE_MESSAGE, updateAvailability.message)
            LocalBroadcastManager.getInstance(context)
                .sendBroadcast(intent)
        }
    }
}
