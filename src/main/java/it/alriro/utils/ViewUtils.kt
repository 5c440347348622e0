/*
 * Converts dp to pixels with the system display density, and hides or shows views.
 */
package it.alriro.utils

import android.content.res.Resources
import android.view.View

/**
 * Density-independent pixels to pixels.
 */
val Int.dp: Float
    get() = this * Resources.getSystem().displayMetrics.density

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}
