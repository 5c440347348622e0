/*
 * Touch and click listeners share one stored slot, so setting either one replaces the other. The
 * switch's own touch handling is bypassed entirely, and its checked state changes only when code
 * sets it.
 */
package it.alriro.components

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * A SwitchMaterial that never toggles itself on touch:
 * touches are only forwarded to the listener set on it.
 */
class FakeSwitch : SwitchMaterial {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var fakeTouchListener: OnTouchListener? = null

    override fun setOnTouchListener(l: OnTouchListener?) {
        fakeTouchListener = l
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // super is never called; with no listener this returns false, so the event is not
        // consumed.
        return fakeTouchListener?.onTouch(this, ev) ?: false
    }

    override fun setOnClickListener(l: OnClickListener?) {
        // A null click listener clears the slot.
        fakeTouchListener = l?.let {
            OnTouchListener { view, event ->
                if (!isEnabled) {
                    true
                } else {
                    // The click fires on the press, not on release; the rest of the gesture is
                    // consumed without firing.
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        it.onClick(view)
                    }
                    true
                }
            }
        }
    }
}
