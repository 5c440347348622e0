/*
 * Defines what a filterable content list screen can ask of its view model: loading contents,
 * switching an item's archived or read state, and toggling the archived and unread-only views. The
 * results are read back through flows of grouped contents, toggle states and loading indicators.
 */
package it.alriro.viewmodel

import it.alriro.ui.UiArchivedContentToggleStatus
import it.alriro.ui.UiContent
import it.alriro.ui.UiContentGrouping
import it.alriro.ui.UiLoading
import it.alriro.ui.UiUnreadContentFilterStatus

import kotlinx.coroutines.flow.Flow

interface IFilterableContentListViewModel {

    fun fetch()

    fun fetchContents()

    fun archiveContent(contentId: String)

    fun unarchiveContent(contentId: String)

    fun toggleArchiveContentStatus(content: UiContent)

    fun markContentAsRead(contentId: String)

    fun markContentAsUnread(contentId: String)

    fun toggleReadContentStatus(content: UiContent)

    fun toggleArchivedContentsVisibility()

    fun toggleUnreadFilter()



    /**
     * These are exposed only as read-only flows, so callers change state through the actions
     * above.
     */
    val archivedContentToggleStatus : Flow<UiArchivedContentToggleStatus>
    val genericContents : Flow<List<UiContentGrouping>>
    val unreadContentsFilterStatus: Flow<UiUnreadContentFilterStatus>

    val isChangingContentArchiveState : Flow<UiLoading>
    val isChangingContentReadState : Flow<UiLoading>
    val isLoadingContents : Flow<UiLoading>

}
