/*
 * Hosts a full-screen WebView for subclasses. onCreate binds the WebView and the close button, and
 * keeps the WebView clear of the status and navigation bars. After that, a subclass calls loadUrl,
 * which sets up the WebView, exposes a JavaScript bridge and installs a client. The client
 * forwards page-finished and URL-override events to two open hooks that subclasses can override.
 * setBackEnabled shows or hides the close button.
 */
package it.alriro.components

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import it.alriro.R
import it.alriro.utils.WebViewJsUtils

abstract class BaseWebViewActivity : BaseActivity(UiMode.Light) {

    override val layoutResId = R.layout.activity_webview_base
    /**
     * Bound in onCreate, so loadUrl and setBackEnabled must only run after that; otherwise the
     * lateinit access throws.
     */
    protected lateinit var webView: WebView
    protected lateinit var closeButton: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = findViewById(R.id.webview)
        closeButton = findViewById(R.id.close_button)

        // The top margin takes the status bar height and the bottom margin takes the navigation
        // bar height, while the side margins keep their layout values. The insets are returned
        // unconsumed, so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(webView) { v, windowInsets ->
            val insetsStatus = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
            val insetsNavBar = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val mlp = v.layoutParams as ViewGroup.MarginLayoutParams
            mlp.setMargins(
                mlp.leftMargin,
                insetsStatus.top,
                mlp.rightMargin,
                insetsNavBar.bottom
            )
            v.layoutParams = mlp
            windowInsets
        }
    }

    protected fun loadUrl(url: String, isClosable: Boolean = false) {
        webView.settings.apply {
            javaScriptEnabled = true
            databaseEnabled = true
            domStorageEnabled = true
            // The safe browsing setting exists only from API 26 on, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) safeBrowsingEnabled = true
        }
        // Removing the bridge first leaves exactly one interface named Android when loadUrl is
        // called again on the same WebView.
        webView.removeJavascriptInterface("Android")
        webView.addJavascriptInterface(WebViewJavaScriptInterface(this), "Android")

        // Each call installs a new client, which captures this call's isClosable value.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The close-button script runs before the hook, so an override of
                // onWebViewPageFinished sees the page after that script.
                if (isClosable && view != null) {
                    view.evaluateJavascript(WebViewJsUtils.CLOSE_BUTTON_JS, null)
                }
                onWebViewPageFinished(view, url)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                return webViewShouldOverrideUrlLoading(view, request)
            }
        }
        webView.loadUrl(url)
    }

    /**
     * The default of false lets the WebView load every navigation itself.
     */
    open fun webViewShouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        return false
    }

    /**
     * The default hook sets the page body's background color through a javascript: URL, so
     * overrides that skip super lose it.
     */
    open fun onWebViewPageFinished(view: WebView?, url: String?) {
        view?.loadUrl("javascript:(function() { document.body.style.backgroundColor = '#F7F7F7'; })()")
    }

    protected fun setBackEnabled(enabled: Boolean) {
        closeButton.visibility = if (enabled) View.VISIBLE else View.GONE
        // When disabled, any earlier click listener stays attached, but the button is gone.
        if (enabled) {
            closeButton.setOnClickListener { finish() }
        }
    }
}
