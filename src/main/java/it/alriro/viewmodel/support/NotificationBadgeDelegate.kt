package it.alriro.viewmodel.support

import it.alriro.repository.ContentRepository

/**
 * Keeps the notification badge in step with the unread notifications stored in the database.
 */
class NotificationBadgeDelegate(
    private val contentRepository: ContentRepository
) {

    fun refreshNotificationCount() {
        updateNotificationBadgeCount { contentRepository.countUnreadNotifications() }
    }
}

/**
 * Last count given to the badge. Android has no launcher badge API of its own (launchers mark the
 * icon from the posted notifications), so the count is kept here.
 */
var notificationBadgeCount: Long = 0L
    /**
     * Only updateNotificationBadgeCount writes it.
     */
    private set

/**
 * count runs at once on the caller's thread, so a slow count blocks that thread.
 */
fun updateNotificationBadgeCount(count: () -> Long) {
    notificationBadgeCount = count()
}
