/*
 * Lets page JavaScript call closeWebView, which finishes the hosting activity on the UI thread.
 */
package it.alriro.components

import android.app.Activity
import android.webkit.JavascriptInterface

/**
 * Interfaccia di JS nel WebView.
 */

class WebViewJavaScriptInterface(private val activity: Activity) {
	
	@JavascriptInterface
	fun closeWebView() {
		activity.runOnUiThread {
			activity.finish()
		}
	}
}
