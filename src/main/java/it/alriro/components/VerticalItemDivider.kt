package it.alriro.components

import android.content.res.Resources
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves [spaceDp] dp of empty space between consecutive items of a vertical list.
 */
class VerticalItemDivider(resources: Resources, spaceDp: Int) : RecyclerView.ItemDecoration() {

    /**
     * Truncated to whole pixels: 5 dp at density 2.625 gives 13.125, stored as 13.
     */
    private val spacePx = (spaceDp * resources.displayMetrics.density).toInt()

    /**
     * Views without an adapter position get -1 (NO_POSITION), so items being removed get no space
     * either.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The first item gets no space above it, so the gap is only between items.
        if (parent.getChildAdapterPosition(view) > 0) outRect.top = spacePx
    }
}
