/*
 * Wraps a dialog fragment's window callback so that key, touch, trackball, generic-motion and
 * accessibility dispatches first call the hosting activity's onUserInteraction and then go to the
 * original callback. Every other callback method passes straight through, so the dialog behaves as
 * before. The original callback is captured once, when the function runs.
 */
package it.alriro.components

import android.annotation.SuppressLint
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import androidx.fragment.app.DialogFragment

@SuppressLint("RestrictedApi")
fun DialogFragment.interceptUserInteraction() {
	
	// Does nothing when the dialog or its window does not exist yet, so call it after the dialog
	// has been created. A dialog created later gets no wrapper.
	dialog?.window?.let { window ->
		
		val originalCallback = window.callback
		
		// A dialog window dispatches to its own callback rather than the activity's, so without
		// this wrapper the activity would not see these events as user interaction.
		window.callback = object: Window.Callback {
			override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
				// Skipped when the fragment is detached and activity is null; the event is still
				// delegated.
				activity?.onUserInteraction()
				return originalCallback.dispatchKeyEvent(event)
			}
			
			override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean {
				activity?.onUserInteraction()
				return originalCallback.dispatchKeyShortcutEvent(event)
			}
			
			override fun dispatchTouchEvent(event: MotionEvent): Boolean {
				activity?.onUserInteraction()
				return originalCallback.dispatchTouchEvent(event)
			}
			
			override fun dispatchTrackballEvent(event: MotionEvent?): Boolean {
				activity?.onUserInteraction()
				return originalCallback.dispatchTrackballEvent(event)
			}
			
			override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean {
				activity?.onUserInteraction()
				return originalCallback.dispatchGenericMotionEvent(event)
			}
			
			// Accessibility event population also counts as interaction here.
			override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean {
				activity?.onUserInteraction()
				return originalCallback.dispatchPopulateAccessibilityEvent(event)
			}
			
			// From here on, each method only delegates, which keeps the dialog's menus, focus,
			// search and action modes unchanged.
			override fun onCreatePanelView(featureId: Int): View? {
				return originalCallback.onCreatePanelView(featureId)
			}
			
			override fun onCreatePanelMenu(featureId: Int, p1: Menu): Boolean {
				return originalCallback.onCreatePanelMenu(featureId, p1)
			}
			
			override fun onPreparePanel(featureId: Int, view: View?, p2: Menu): Boolean {
				return originalCallback.onPreparePanel(featureId, view, p2)
			}
			
			override fun onMenuOpened(featureId: Int, p1: Menu): Boolean {
				return originalCallback.onMenuOpened(featureId, p1)
			}
			
			override fun onMenuItemSelected(featureId: Int, p1: MenuItem): Boolean {
				return originalCallback.onMenuItemSelected(featureId, p1)
			}
			
			override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) {
				originalCallback.onWindowAttributesChanged(attrs)
			}
			
			override fun onContentChanged() {
				originalCallback.onContentChanged()
			}
			
			override fun onWindowFocusChanged(hasFocus: Boolean) {
				originalCallback.onWindowFocusChanged(hasFocus)
			}
			
			override fun onAttachedToWindow() {
				originalCallback.onAttachedToWindow()
			}
			
			override fun onDetachedFromWindow() {
				originalCallback.onDetachedFromWindow()
			}
			
			override fun onPanelClosed(featureId: Int, p1: Menu) {
				originalCallback.onPanelClosed(featureId, p1)
			}
			
			override fun onSearchRequested(): Boolean {
				return originalCallback.onSearchRequested()
			}
			
			override fun onSearchRequested(searchEvent: SearchEvent?): Boolean {
				return originalCallback.onSearchRequested(searchEvent)
			}
			
			override fun onWindowStartingActionMode(callback: android.view.ActionMode.Callback?): android.view.ActionMode? {
				return originalCallback.onWindowStartingActionMode(callback)
			}
			
			override fun onWindowStartingActionMode(callback: android.view.ActionMode.Callback?, type: Int): android.view.ActionMode? {
				return originalCallback.onWindowStartingActionMode(callback, type)
			}
			
			override fun onActionModeStarted(mode: android.view.ActionMode?) {
				return originalCallback.onActionModeStarted(mode)
			}
			
			override fun onActionModeFinished(mode: android.view.ActionMode?) {
				return originalCallback.onActionModeFinished(mode)
			}
			
		}
	}
}
