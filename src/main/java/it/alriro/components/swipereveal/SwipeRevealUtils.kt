/*
 * Adds a swipe-to-reveal action to RecyclerView rows. An ItemTouchHelper callback limits how far a
 * row slides and records whether its action is shown. A touch listener turns taps on the revealed
 * area into onClick calls. Rows must use SwipeRevealHolder and be tagged with it, which bind does.
 */
package it.alriro.components.swipereveal

import android.graphics.Canvas
import android.util.TypedValue
import android.view.MotionEvent

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import it.alriro.R
import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator

public fun <T : Any> RecyclerView.setupSwipeReveal(swipeRevealWidth: Int, onClick: (T) -> Unit) {
    ItemTouchHelper(
        object : ItemTouchHelper.Callback() {

            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: ViewHolder): Int {
                // Dragging is off (0), and swipe directions come from each holder.
                return makeMovementFlags(0, (viewHolder as SwipeRevealHolder<*>).swipeFlags)
            }

            override fun onSwiped(viewHolder: ViewHolder, direction: Int) {
                require(viewHolder is SwipeRevealHolder<*>)
                viewHolder.isSwipeActionVisible = true
            }

            override fun getSwipeThreshold(viewHolder: ViewHolder): Float {
                require(viewHolder is SwipeRevealHolder<*>)
                // A closed row counts as swiped after 5% of its width, while an open row needs
                // 95%.
                return if (viewHolder.isSwipeActionVisible) 0.95f else 0.05f
            }

            override fun getSwipeEscapeVelocity(defaultValue: Float): Float {
                // A lower escape velocity lets slower flings count as swipes.
                return super.getSwipeEscapeVelocity(defaultValue) / 10
            }

            override fun getSwipeVelocityThreshold(defaultValue: Float): Float {
                return super.getSwipeVelocityThreshold(defaultValue) * 5
            }

            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {

                // Scales the finger offset to the reveal width. With a list width of 1000 and
                // swipeRevealWidth 200, a dX of -1000 draws the row at -200.
                val dXAdjusted = dX * swipeRevealWidth / this@setupSwipeReveal.width

                RecyclerViewSwipeDecorator.Builder(
                    c,
                    recyclerView,
                    viewHolder,
                    dXAdjusted,
                    dY,
                    actionState,
                    isCurrentlyActive
                )
                    .addActionIcon(R.drawable.ic_more_horizontal_24)
                    .setIconHorizontalMargin(TypedValue.COMPLEX_UNIT_DIP, 24)
                    .create()
                    .decorate()

                // The row moves by the adjusted offset, not by the raw dX.
                super.onChildDraw(c, recyclerView, viewHolder, dXAdjusted, dY, actionState, isCurrentlyActive)

                require(viewHolder is SwipeRevealHolder<*>)

                // Uses the raw dX: 0 means the row settled closed, and plus or minus the width
                // means it settled open. Any other value marks motion, which blocks clicks on
                // every row.
                when (dX) {
                    0f -> viewHolder.isSwipeActionVisible = false
                    this@setupSwipeReveal.width.toFloat() -> viewHolder.isSwipeActionVisible = true
                    -this@setupSwipeReveal.width.toFloat() -> viewHolder.isSwipeActionVisible = true
                    else -> viewHolder.isMoving = true
                }
            }

            // Reordering is not supported, so moves are always rejected.
            override fun onMove(recyclerView: RecyclerView, viewHolder: ViewHolder, target: ViewHolder) = false
        }
    ).attachToRecyclerView(this)

    setupTouchListener(onClick)
}

/**
 * Only ACTION_UP is examined. Every other event returns false, so the RecyclerView still handles
 * it.
 */
private fun <T : Any> RecyclerView.setupTouchListener(onClick: (T) -> Unit) {
    @Suppress("ClickableViewAccessibility") // We handle clicks on the revealed action ourselves.
    setOnTouchListener { view, event ->
        if (event.action == MotionEvent.ACTION_UP) { // Simple click interface
            // We check if the click is done on the revealed container
            val holder = findChildViewUnder(event.x - this.width, event.y)?.let { child ->
                child.tag as? SwipeRevealHolder<*> ?: return@setOnTouchListener false
            } ?: return@setOnTouchListener false
            // The child lookup uses x minus the list width, so it only hits a row translated far
            // enough left, such as a revealed one.
            if (holder.isSwipeRevealEnabled()) {
                // With right 1000 and width 1000, the click area runs from 800 to 1000.
                val containerStart = view.right - view.width / 5 // amount of width we use for the click.
                val containerEnd = view.right
                if (event.x >= containerStart && event.x <= containerEnd) {
                    @Suppress("UNCHECKED_CAST")
                    onClick(holder.item as T)
                    // Rebinding runs bind, which closes the revealed action after the click.
                    adapter?.notifyItemChanged(holder.bindingAdapterPosition)
                    return@setOnTouchListener true
                }
            }
        }

        return@setOnTouchListener false
    }
}
