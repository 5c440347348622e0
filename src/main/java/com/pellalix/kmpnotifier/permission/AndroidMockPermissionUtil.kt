/*
 * Implements PermissionUtil with only a Context. The check reports the current grant state at once
 * through the callback. The ask has no activity to show a system prompt from, so it prints usage
 * instructions.
 */
package com.pellalix.kmpnotifier.permission

import android.content.Context
import com.pellalix.kmpnotifier.extensions.hasNotificationPermission

internal class AndroidMockPermissionUtil(private val context: Context) : PermissionUtil {

    override fun hasNotificationPermission(onPermissionResult: (isGranted: Boolean) -> Unit) {
        onPermissionResult.invoke(context.hasNotificationPermission())
    }

    /**
     * onPermissionResult is never invoked here. A real request goes through permissionUtil() on a
     * ComponentActivity.
     */
    override fun askNotificationPermission(onPermissionResult: (isGranted: Boolean) -> Unit) {
        println(
            "In Android this function is just a mock. You need to ask permission in Activity using like below: \nval permissionUtil " +
                    "by permissionUtil()\npermissionUtil.askNotificationPermission() \n",
        )
    }
}
