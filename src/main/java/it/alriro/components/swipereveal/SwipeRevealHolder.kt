/*
 * Base view holder for swipe-to-reveal rows: bind stores the item, puts the holder in the view's
 * tag so touch handling can find it, and hides the action. isMoving reads and writes one flag that
 * every holder shares.
 */
package it.alriro.components.swipereveal

import android.view.View

import androidx.recyclerview.widget.RecyclerView

public abstract class SwipeRevealHolder<T : Any>(
    view: View,
    public val baseSwipeFlags: Int
) : RecyclerView.ViewHolder(view) {

    public lateinit var item: T

    public open fun bind(position: Int, item: T) {
        this.item = item
        itemView.tag = this

        isSwipeActionVisible = false
    }

    /**
     * Setting this either way also clears the shared moving flag, so once any row settles, clicks
     * are enabled again on all rows.
     */
    public var isSwipeActionVisible: Boolean = false
        set(value) {
            field = value
            isMoving = false
        }

    public open val swipeFlags: Int
        get() = baseSwipeFlags

    public fun isSwipeRevealEnabled() = !isMoving && isSwipeActionVisible

    public var isMoving: Boolean
        get() = isAnyHolderInMotion
        set(value) {
            isAnyHolderInMotion = value
        }

    public companion object {
        // Shared by all holders, so motion on any item is seen by every holder.
        public var isAnyHolderInMotion: Boolean = false
    }
}
