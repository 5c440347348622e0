// Stand-in for the push-notification service, which can't run here (see NotifierManager.kt): a
// push payload reaches the app only as extras of an intent that the app hands to it.
package com.pellalix.kmpnotifier.extensions

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.pellalix.kmpnotifier.notification.NotifierManager

/** Intent extra marking an intent that carries a push payload in its other extras. */
const val EXTRA_PUSH_PAYLOAD = "kmpnotifier.payload"

/** With EXTRA_PUSH_PAYLOAD: the user tapped the notification of that push. */
const val EXTRA_NOTIFICATION_CLICKED = "kmpnotifier.clicked"

/**
 * Hands a push payload that reached the activity through its intent to the listeners: a tapped
 * notification goes to onNotificationClicked, any other payload to onPayloadData.
 */
fun NotifierManager.onCreateOrOnNewIntent(intent: Intent?) {
    val extras = intent?.extras ?: return
    if (!extras.containsKey(EXTRA_PUSH_PAYLOAD)) return
    val clicked = extras.getBoolean(EXTRA_NOTIFICATION_CLICKED)
    @Suppress("DEPRECATION")
    val data = extras.keySet()
        .filter { it != EXTRA_PUSH_PAYLOAD && it != EXTRA_NOTIFICATION_CLICKED }
        .associateWith { extras.get(it) }
    forEachListener { if (clicked) it.onNotificationClicked(data) else it.onPayloadData(data) }
}

fun Context.hasNotificationPermission(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
