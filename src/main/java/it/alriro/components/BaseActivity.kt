/*
 * Base for portrait-only activities. It prepares the window before super.onCreate, then inflates
 * the subclass layout and lets the subclass bind its views. It also pads one chosen view above the
 * keyboard. An update receiver listens only while the activity is resumed.
 */
package it.alriro.components

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import it.alriro.updatechecker.AppUpdateReceiver

abstract class BaseActivity(private val uiMode: UiMode) : AppCompatActivity() {

    private val appUpdateReceiver = AppUpdateReceiver { this }

    override fun onCreate(savedInstanceState: Bundle?) {
        window.applyTheme(uiMode)
        window.fullscreen()
        handleNavBarSize()
        super.onCreate(savedInstanceState)
        val layoutResId = this.layoutResId
        // A zero id skips inflation, view binding and keyboard padding.
        if (layoutResId != 0) {
            setContentView(layoutResId)
            bindViews()
            resizableView?.setupImeInsetResizing()
        }
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onResume() {
        // Paired with the unregister call in onPause.
        appUpdateReceiver.register(this)
        super.onResume()
    }

    override fun onPause() {
        appUpdateReceiver.unregister(this)
        super.onPause()
    }

    protected open val resizableView: View? = null

    protected open fun bindViews(){}

    protected abstract val layoutResId: Int

    protected open fun onApplyWindowsInsets(insets: WindowInsetsCompat) {
    }

    protected fun getDp(dp: Int): Float {
        // For example, 16 dp at density 2.75 gives 44.0 px.
        return dp * resources.displayMetrics.density
    }

    private fun View.setupImeInsetResizing() {
        // Saved once so this padding can be restored when the keyboard hides.
        val originalPaddingBottom = paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(this) { v, windowInsets ->
            onApplyWindowsInsets(windowInsets)
            if (windowInsets.isVisible(WindowInsetsCompat.Type.ime())) {
                val imeHeight = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                v.updatePadding(bottom = imeHeight)
                (v as? ThemeConstraintLayout)?.onKeyboardVisible(true)
                // The insets are consumed so child views do not apply the keyboard inset a second
                // time. When the keyboard is hidden, the insets pass through unchanged.
                WindowInsetsCompat.CONSUMED
            } else {
                v.updatePadding(bottom = originalPaddingBottom)
                (v as? ThemeConstraintLayout)?.onKeyboardVisible(false)
                windowInsets
            }
        }
    }
}
