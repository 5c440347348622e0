/*
 * Unread filter state: either disabled, or enabled with its unread count.
 */
package it.alriro.ui

sealed class UiUnreadContentFilterStatus {
    data object Disabled : UiUnreadContentFilterStatus()
    data class Enabled(
        val unreadCount: Int,
    ) : UiUnreadContentFilterStatus()
}
