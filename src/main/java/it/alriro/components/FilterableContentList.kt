/*
 * A FrameLayout that inflates a layout holding a pull-to-refresh RecyclerView of grouped content,
 * an archived-contents toggle, an empty placeholder and an extended filter button. Content enters
 * through submitContents, which hands the groups to ContentListAdapter; once the adapter has
 * applied them, either the list or the placeholder is shown. The listener setters pass callbacks
 * straight on to the adapter, the toggle view, the refresh layout and the button. Swipe-reveal
 * clicks are the exception: they go through a stored field that can be set at any time. Inside
 * init, bindViews must run before anything touches the lateinit views, including the scroll
 * listener.
 */
package it.alriro.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import it.alriro.MainApplication
import it.alriro.R
import it.alriro.components.swipereveal.setupSwipeReveal
import it.alriro.ui.UiAppointmentInfo
import it.alriro.ui.UiArchivedContentToggleStatus
import it.alriro.ui.UiContent
import it.alriro.ui.UiContentGrouping
import it.alriro.ui.UiLoading
import it.alriro.ui.UiRequestInfo
import it.alriro.ui.UiUnreadContentFilterStatus

class FilterableContentList @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Created in bindViews because it wraps the filter button, then attached as a scroll listener
     * on the list in init.
     */
    private lateinit var fabExpandListener: ExtendedFabListener
    private val contentAdapter = ContentListAdapter()

    /**
     * Starts as a no-op, so a swipe button tapped before setOnSwipeButtonClicked does nothing. The
     * swipe-reveal lambda reads this field at click time, so a later setter call takes effect
     * without setting the list up again.
     */
    private var onSwipeButtonClicked: (UiContent) -> Unit = { }

    // views
    private lateinit var mainLayout: View
    private lateinit var archivedContentsToggleContainer: ArchivedContentView
    private lateinit var contentsList: RecyclerView
    private lateinit var contentsListSwipeRefresh: SwipeRefreshLayout
    private lateinit var emptyPlaceholder: View
    private lateinit var filterToggleFab: ExtendedFloatingActionButton

    init {
        // Must come before bindViews, which looks up children of the layout inflated here.
        inflate(context, R.layout.filterable_content_list, this)
        bindViews()

        with(contentAdapter) {
            // Set while the adapter has no observers yet, because it is only attached to the
            // RecyclerView below; RecyclerView does not allow this flag to change once observers
            // are registered.
            setHasStableIds(false)
        }
        contentsList.apply {
            // Declares that changes to the adapter's contents never change the RecyclerView's own
            // size, so item updates need no new layout pass of the parent.
            setHasFixedSize(true)
            adapter = contentAdapter
            addItemDecoration(VerticalItemDivider(resources, 2 * 8))
            // Relies on bindViews having already built fabExpandListener around the filter button.
            addOnScrollListener(fabExpandListener)
        }

        // Lets the refresh spinner scale in and travel from 0 to 112 pixels from the top of the
        // layout.
        contentsListSwipeRefresh.setProgressViewOffset(
            true,
            0,
            112
        )

        // hack to avoid putting behind nav_bar
        post {
            // Extends the existing bottom margin by the nav bar size; for example, 16 plus 48
            // gives 64. init runs once per view, so the extra space is added only once.
            val fabLayoutParams: ViewGroup.MarginLayoutParams = filterToggleFab.getLayoutParams() as ViewGroup.MarginLayoutParams
            fabLayoutParams.setMargins(
                fabLayoutParams.leftMargin,
                fabLayoutParams.topMargin,
                fabLayoutParams.rightMargin,
                fabLayoutParams.bottomMargin + MainApplication.navBarSize
            )
            filterToggleFab.layoutParams = fabLayoutParams


            // The same nav bar height is added to the list's bottom padding so the last rows can
            // scroll clear of it.
            contentsList.updatePadding(bottom = contentsList.paddingBottom + MainApplication.navBarSize)
        }

        // Only rows of type Item.Content get the swipe button, and a tap on it hands that row's
        // content to the current onSwipeButtonClicked.
        contentsList.setupSwipeReveal<ContentListAdapter.Item.Content>(
            swipeRevealWidth = resources.getDimensionPixelSize(R.dimen.swipe_reveal_width),
            onClick = {
                onSwipeButtonClicked(it.content)
            }
        )

        // Run once before any submission, so the list and placeholder match whatever the adapter
        // holds at construction.
        updateListVisibility()
    }

    private fun bindViews() {
        mainLayout = findViewById(R.id.main_layout)
        archivedContentsToggleContainer = findViewById(R.id.archived_contents_toggle_container)
        contentsList = findViewById(R.id.contents_list)
        contentsListSwipeRefresh = findViewById(R.id.contents_list_swipe_refresh)
        emptyPlaceholder = findViewById(R.id.empty_placeholder)
        filterToggleFab = findViewById(R.id.filter_toggle_fab)
        fabExpandListener = ExtendedFabListener(filterToggleFab)
    }

    private fun updateListVisibility() {
        // Exactly one of the list layout and the placeholder is visible: with 0 items the
        // placeholder shows, otherwise the list.
        val itemsNumber = contentAdapter.itemCount
        mainLayout.visibility = if (itemsNumber > 0) View.VISIBLE else View.GONE
        emptyPlaceholder.visibility = if (itemsNumber > 0) View.GONE else View.VISIBLE
    }

    // Public
    // ----------------

    fun setOnItemClickListener(onItemClick: (UiContent) -> Unit) {
        contentAdapter.setOnItemClickedListener(onItemClick)
    }

    fun setOnAppointmentInfoClickedListener(onAppointmentInfoClicked: (UiAppointmentInfo) -> Unit) {
        contentAdapter.setOnAppointmentInfoClickedListener(onAppointmentInfoClicked)
    }

    fun setOnRequestInfoClickedListener(onRequestInfoClicked: (UiRequestInfo) -> Unit) {
        contentAdapter.setOnRequestInfoClickedListener(onRequestInfoClicked)
    }

    fun setOnArchivedContentsToggleClickListener(onArchivedContentsToggleClickListener: (View) -> Unit) {
        archivedContentsToggleContainer.setOnToggleClickListener(onArchivedContentsToggleClickListener)
    }

    fun setOnRefreshListener(onRefresh: () -> Unit) {
        // Wrapped so callers pass a lambda that takes no arguments.
        contentsListSwipeRefresh.setOnRefreshListener {
            onRefresh()
        }
    }

    fun setOnFilterToggleClickListener(onFilterToggleClickListener: () -> Unit) {
        filterToggleFab.setOnClickListener(800) {
            // A collapsed button is expanded first, so the label set by
            // setUnreadContentsToggleStatus is readable, and only then is the caller notified.
            if (!filterToggleFab.isExtended) {
                filterToggleFab.extend()
            }
            onFilterToggleClickListener()
        }
    }

    fun setOnSwipeButtonClicked(onSwipeButtonClicked: (UiContent) -> Unit) {
        this.onSwipeButtonClicked = onSwipeButtonClicked
    }

    fun setLoadingState(status: UiLoading) {
        // Only shows or hides the spinner; a pull by the user starts it without this call.
        contentsListSwipeRefresh.isRefreshing = status.isLoading
    }

    fun setArchivedContentsToggleStatus(status: UiArchivedContentToggleStatus) {
        archivedContentsToggleContainer.setToggleStatus(status)
    }

    fun submitContents(data: List<UiContentGrouping>) {
       // The visibility check runs in the adapter's completion callback, so it reads the item
       // count after the new groups are applied rather than before.
       contentAdapter.submitGroups(data) {
            updateListVisibility()
        }
    }

    fun setUnreadContentsToggleStatus(data: UiUnreadContentFilterStatus) {
        // The when is an expression, so it must cover every filter status: the disabled label
        // prompts for the filter, and the enabled label shows the unread count.
        filterToggleFab.text = when (data) {
            UiUnreadContentFilterStatus.Disabled -> {
                "Filtra: non letti"
            }
            is UiUnreadContentFilterStatus.Enabled -> {
                "Non letti: ${data.unreadCount}"
            }
        }
    }
}
