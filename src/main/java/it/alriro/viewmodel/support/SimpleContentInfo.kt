/*
 * Read and archived flags for one content item, keyed by content id; either flag may be null.
 */
package it.alriro.viewmodel.support

data class SimpleContentInfo(
    val contentId: String,
    val isRead: Boolean?,
    val isArchived: Boolean?
)
