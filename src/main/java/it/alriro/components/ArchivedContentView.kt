/*
 * Shows a toggle row for archived content whose look follows a three-state status: hidden, open or
 * closed. The constructor inflates the layout into this view and binds its three children, and
 * both public methods rely on those bindings. Callers register a click handler on the container
 * and push a status, which sets visibility, label text and the label's leading icon together.
 */
package it.alriro.components

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import it.alriro.R
import it.alriro.ui.UiArchivedContentToggleStatus

class ArchivedContentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    /**
     * Loaded and tinted a dark grey on first use in the CLOSED state, then reused by later calls;
     * a null result leaves the label without a leading icon.
     */
    private val archiveIconDrawable: Drawable? by lazy {
        ContextCompat.getDrawable(context, R.drawable.ic_archive_25)?.apply {
            DrawableCompat.setTint(
                this, Color.rgb(85, 85, 85)
            )
        }
    }

    private lateinit var archivedContentsToggleContainer: View
    private lateinit var archivedContentsToggleIcon: ImageView
    private lateinit var archivedContentsToggleLabel: AppCompatTextView

    /**
     * Inflation must come first because bindViews looks the children up by id under this view;
     * until it runs, the lateinit fields are unset and touching them throws.
     */
    init {
        inflate(context, R.layout.archived_content_view, this)
        bindViews()
    }

    private fun bindViews() {
        archivedContentsToggleContainer = findViewById(R.id.archived_contents_toggle_container)
        archivedContentsToggleIcon = findViewById(R.id.archived_contents_toggle_icon)
        archivedContentsToggleLabel = findViewById(R.id.archived_contents_toggle_label)
    }

    fun setOnToggleClickListener(listener: (View) -> Unit) {
        archivedContentsToggleContainer.setOnClickListener(
            800,
            listener
        )
    }

    /**
     * Each branch sets all four properties, so moving from any state to any other leaves no text,
     * icon or visibility behind. In OPEN the separate icon view is shown and the label has no
     * drawable. In CLOSED the icon view is hidden and the archive drawable sits at the label's
     * start edge instead.
     */
    fun setToggleStatus(data: UiArchivedContentToggleStatus) {
        when (data) {
            UiArchivedContentToggleStatus.HIDDEN -> {
                archivedContentsToggleContainer.visibility = View.GONE
                archivedContentsToggleIcon.visibility = View.GONE
                archivedContentsToggleLabel.text = null
                archivedContentsToggleLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
            }
            UiArchivedContentToggleStatus.OPEN -> {
                archivedContentsToggleContainer.visibility = View.VISIBLE
                archivedContentsToggleIcon.visibility = View.VISIBLE
                archivedContentsToggleLabel.text = context.getString(R.string.archived_messages_toggle_disabled)
                archivedContentsToggleLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
            }
            UiArchivedContentToggleStatus.CLOSED -> {
                archivedContentsToggleContainer.visibility = View.VISIBLE
                archivedContentsToggleIcon.visibility = View.GONE
                archivedContentsToggleLabel.text = context.getString(R.string.archived_messages)
                archivedContentsToggleLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(archiveIconDrawable, null, null, null)
            }
        }
    }
}
