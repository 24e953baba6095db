/*
 * Lets the WebView load every URL it navigates to, because the override always returns false.
 */
package app.ui.webview

import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Follow internal or external url
 */
class DefaultWebViewClient: WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
        return false
    }
}
