/*
 * Extension helpers for click throttling, touch-up handling, cached styled text, activity and
 * root-view lookup, and system-bar flags. The root-view lookup feeds the inset listener, which
 * stores the last nonzero navigation-bar bottom inset in the shared MainApplication.navBarSize.
 */
package it.alriro.components

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Typeface
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import it.alriro.MainApplication
import it.alriro.R
import it.alriro.ui.StyledString

/**
 * Ignores clicks that arrive less than [throttle] ms after the last handled one.
 */
fun View.setOnClickListener(throttle: Long, listener: View.OnClickListener) =
	setOnClickListener(object : View.OnClickListener {
		// Each listener keeps its own time. Because it starts at 0, the first click passes once
		// the device has been up for at least throttle ms.
		private var lastClickTime: Long = 0
		override fun onClick(v: View) {
			if (SystemClock.elapsedRealtime() - lastClickTime >= throttle) {
				lastClickTime = SystemClock.elapsedRealtime()
				listener.onClick(v)
			}
		}
	})

@SuppressLint("ClickableViewAccessibility")
fun View.overrideTouchUpListener(listener: ((MotionEvent) -> Unit)?) = setOnTouchListener { _, event ->
	if(event.action == MotionEvent.ACTION_UP)
		listener?.invoke(event)
	// Returning true consumes every event, so the view's own press and click handling never runs.
	// With a null listener, touches are simply swallowed.
	return@setOnTouchListener true
}

fun StyledString.Builder.toSpannedString(context: Context): SpannedString {
	// The text is built only on the first call. Later calls return the cached result, even with
	// another context or changed styledStrings, until cache is set back to null.
	if(cache == null)
		cache = SpannableStringBuilder().let {
			for (styledString in styledStrings) {
				val lengthBefore = it.length
				it.append(styledString.text)
				val lengthAfter = it.length
				// Empty pieces get no spans. For example, "ab", "", "cd" give spans over 0..2 and
				// 2..4.
				if(lengthBefore != lengthAfter) {
					if(styledString.bold)
						it.setSpan(StyleSpan(Typeface.BOLD), lengthBefore, lengthAfter, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

					// Only TextPrimaryAccent adds a color; every other color keeps the default
					// text color.
					val colorSpan = when(styledString.color) {
						StyledString.Color.TextPrimaryAccent -> {
							ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_primary_accent))
						}
						else -> null
					}
					if(colorSpan != null)
						it.setSpan(colorSpan, lengthBefore, lengthAfter, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
				}
			}
			return@let SpannedString(it)
		}
	return cache as SpannedString
}

val View?.activity: Activity?
	get() {
		var context = this?.context
		// Unwraps ContextWrapper layers. A null view, or a chain ending in a non-Activity base
		// context, gives null.
		while (context is ContextWrapper) {
			if (context is Activity)
				return context
			context = context.baseContext
		}
		return null
	}

fun Activity?.getRootView(): ViewGroup? =
	this?.let { activity ->
		runCatching { activity.findViewById<View>(android.R.id.content)?.rootView ?: activity.window.decorView }.getOrNull() as? ViewGroup
	}

fun Window.applyTheme(uiMode: UiMode) {
	// This replaces all flags, so calling it after fullscreen() drops the layout flags; call it
	// first.
	@Suppress("DEPRECATION")
	decorView.systemUiVisibility =
		when(uiMode) {
			UiMode.Light -> View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
			UiMode.HalfLight -> View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
			UiMode.HalfDark -> View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
			UiMode.Dark -> 0
		}
}

fun Window.fullscreen() {
	@Suppress("DEPRECATION")
	decorView.systemUiVisibility =
		decorView.systemUiVisibility or
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
}

fun Activity?.handleNavBarSize() {
	getRootView()?.let { rootView ->
		ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
			val bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
			// A zero inset leaves the last stored size in place, and the insets are returned
			// unchanged.
			if (bottomInset > 0)
				MainApplication.navBarSize = bottomInset
			insets
		}
	}
}
