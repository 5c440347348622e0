package com.pellalix.kmpnotifier.permission

/**
 * Permission util to ask or check for Notification permission.
 */
interface PermissionUtil {

    /**
     * Ask for notification permission
     * @param onPermissionResult Callback for permission result. It returns permission granted or not.
     */
    fun askNotificationPermission(onPermissionResult: (isGranted: Boolean) -> Unit = {})

    /**
     * Returns if push notifications are allowed or not.
     * @param onPermissionResult Callback for permission result. It returns permission granted or not
     */
    fun hasNotificationPermission(onPermissionResult: (isGranted: Boolean) -> Unit = {})
}
