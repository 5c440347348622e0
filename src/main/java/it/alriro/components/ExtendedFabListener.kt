package it.alriro.components

import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

/**
 * Collapses the FAB while the list scrolls down and extends it again when it scrolls up.
 */
class ExtendedFabListener(private val fab: ExtendedFloatingActionButton) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // The isExtended checks stop every scroll event from restarting the animation; dy == 0
        // changes nothing.
        if (dy > 0 && fab.isExtended) fab.shrink()
        else if (dy < 0 && !fab.isExtended) fab.extend()
    }
}
