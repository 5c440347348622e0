/*
 * An options sheet for one content item, with an archive toggle and a read toggle. Each row is
 * shown only when the item allows that option, and its label reflects the current state. Hidden
 * rows have their callback cleared. Callers chain the setters, then call show.
 */
package it.alriro.components

import android.content.Context

import androidx.core.view.isVisible

import it.alriro.R
import it.alriro.ui.UiContent
import it.alriro.ui.isArchiveOptionVisible
import it.alriro.ui.isReadOptionVisible

class BottomSheetContentOptionsDialog(
    context: Context,
    private val content: UiContent
) :
    BottomSheetGenericOptionsDialog(context) {

    /**
     * State is read from the appointment info if present, else from the request info, else from
     * the item itself. For example, an item with only request info uses it for isArchived and
     * isRead.
     */
    private val mainContent = content.appointmentInfo ?: content.requestInfo ?: content

    override fun getTitle(): CharSequence = context.getString(R.string.message_options)

    override fun setupUiBehavior() {
        super.setupUiBehavior()

        if (content.isArchiveOptionVisible()) {
            optionOne.isVisible = true
            optionOne.setText(
                if (mainContent.isArchived)
                    R.string.remove_from_archived
                else
                    R.string.add_to_archived
            )
        } else {
            optionOne.isVisible = false
            // Cleared at show time, so a listener set earlier for a hidden row never fires.
            onOptionOneClicked = null
        }
        if (content.isReadOptionVisible()) {
            optionTwo.isVisible = true
            optionTwo.setText(
                if (mainContent.isRead)
                    R.string.mark_as_unread
                else
                    R.string.mark_as_read
            )
        } else {
            optionTwo.isVisible = false
            onOptionTwoClicked = null
        }
    }

    fun setOnToggleArchiveClicked(listener: (UiContent) -> Unit): BottomSheetContentOptionsDialog {
        // The listener receives the outer content, not mainContent.
        onOptionOneClicked = { listener.invoke(content) }
        return this
    }

    fun setOnToggleReadClicked(listener: (UiContent) -> Unit): BottomSheetContentOptionsDialog {
        onOptionTwoClicked = { listener.invoke(content) }
        return this
    }
}
