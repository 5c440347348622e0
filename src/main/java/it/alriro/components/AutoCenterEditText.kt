/*
 * Scrolls the nearest ScrollView ancestor so a tapped text field stays visible above the on-screen
 * keyboard. The view takes the platform's single touch-listener slot and passes each touch event
 * to a list of listeners. One of those listeners, added on attach, starts the scroll when the
 * finger lifts. The scroll step checks the keyboard inset every 100 ms until it is non-zero, then
 * scrolls and checks again while the field is still covered.
 */
package it.alriro.components

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class AutoCenterEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatEditText(context, attrs) {

    /**
     * Walks up the parent chain and returns the first ScrollView, or null if there is none.
     * Because it is lazy, the lookup runs on first use and the result is reused afterwards.
     */
    private val scrollableParent: ScrollView? by lazy {
        var parent = this as View?
        while (parent != null) {
            parent = parent.getParent() as? View
            if (parent is ScrollView) {
                return@lazy parent
            }
        }
        null
    }

    private val touchListeners = mutableListOf<OnTouchListener>()

    init {
        // Every listener is called through map before any is checked, so none is skipped. The
        // event counts as handled if at least one listener returns true.
        super.setOnTouchListener { view, event ->
            touchListeners.map { listener -> listener.onTouch(view, event) }.any { it }
        }
    }

    fun addOnTouchListener(listener: OnTouchListener) = touchListeners.add(listener)

    fun removeOnTouchListener(listener: OnTouchListener) = touchListeners.remove(listener)

    fun removeAllOnTouchListeners() = touchListeners.clear()

    override fun setOnTouchListener(listener: OnTouchListener?) {
        // A non-null listener is appended, not swapped in. Null clears the whole list, including
        // the listener added in onAttachedToWindow.
        listener?.let {
            addOnTouchListener(it)
        } ?: removeAllOnTouchListeners()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                scrollableParent?.let { scrollView -> tryScrollAfterKeyboardShow(scrollView) }
            }
            // Returns false so this listener does not mark the event as consumed.
            false
        }
    }

    // Waits for the keyboard to appear, then scrolls so the field sits above it
    private fun tryScrollAfterKeyboardShow(scrollView: ScrollView, retryCounter: Int = 0) {
        // Only counter values 0 to 4 run, so there are at most five passes.
        if (retryCounter > 4) return
        scrollView.activity?.window?.decorView?.let { rootView ->
            val bottomInset = ViewCompat.getRootWindowInsets(rootView)
                ?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: 0
            // A zero inset means the keyboard is not up yet, so the check is tried again 100 ms
            // later.
            if (bottomInset == 0) {
                scrollView.postDelayed({
                    tryScrollAfterKeyboardShow(scrollView, retryCounter + 1)
                }, 100)
                return
            }
            fun getScrollRequired(): Int {
                val location = IntArray(2)
                getLocationOnScreen(location)
                val bottom = location[1] + measuredHeight
                val available = rootView.measuredHeight - bottomInset
                // For example, a field bottom at 1600 with a root height of 2400 and a 900 inset
                // gives available = 1500. That yields 1600 - 1500 + 225 = 325 px to scroll.
                return bottom - available + (available * 0.15).toInt()
            }
            val scrollRequired = getScrollRequired()
            if (scrollRequired > 0) {
                scrollView.smoothScrollBy(scrollView.scrollX, scrollRequired)
                // The smooth scroll animates, so the distance is measured again 100 ms later.
                // Another attempt runs only if it is still positive, and it shares the same retry
                // cap.
                if (getScrollRequired() > 0) {
                    scrollView.postDelayed({
                        if (getScrollRequired() > 0) {
                            tryScrollAfterKeyboardShow(scrollView, retryCounter + 1)
                        }
                    }, 100)
                }
            }
        }
    }
}
