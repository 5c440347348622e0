package it.alriro.db

/**
 * Result row of countUnreadNotifications; null when the sum has no rows to add.
 */
data class CountUnreadNotifications(
    val notificationsCount: Long?,
)
