// Part of the stand-in for the push-notification service, which can't run here (see
// NotifierManager.kt): asks the notification permission through the activity result API.
package com.pellalix.kmpnotifier.permission

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.pellalix.kmpnotifier.extensions.hasNotificationPermission

class AndroidPermissionUtil(private val activity: ComponentActivity) : PermissionUtil {

    override fun hasNotificationPermission(onPermissionResult: (isGranted: Boolean) -> Unit) {
        onPermissionResult(activity.hasNotificationPermission())
    }

    /**
     * Registers on the activity's registry without a lifecycle, so it may be asked at any time;
     * the registration is dropped once the answer comes.
     */
    override fun askNotificationPermission(onPermissionResult: (isGranted: Boolean) -> Unit) {
        if (activity.hasNotificationPermission()) {
            onPermissionResult(true)
            return
        }
        var launcher: ActivityResultLauncher<String>? = null
        launcher = activity.activityResultRegistry.register(
            "kmpnotifier.permission",
            ActivityResultContracts.RequestPermission(),
        ) { isGranted ->
            launcher?.unregister()
            onPermissionResult(isGranted)
        }
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
