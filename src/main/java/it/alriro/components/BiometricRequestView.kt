/*
 * A frame view that inflates the biometric request layout into itself and finds its content root.
 */
package it.alriro.components

import android.content.Context
import android.widget.FrameLayout

import it.alriro.R

class BiometricRequestView(
    context: Context,
) : FrameLayout(context) {

    private val contentRoot = inflate(context, R.layout.biometric_request_layout, this)
        .findViewById<ThemeConstraintLayout>(R.id.content_root)
}
