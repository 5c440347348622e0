// Stand-in for the push-notification service, which can't run here (see NotifierManager.kt):
// the platform configuration is only kept, since the stand-in shows no notification.
package com.pellalix.kmpnotifier.notification.configuration

sealed interface NotificationPlatformConfiguration {
    class Android(
        val notificationIconResId: Int,
        val showPushNotification: Boolean = true,
        val notificationIconColorResId: Int? = null,
    ) : NotificationPlatformConfiguration
}
