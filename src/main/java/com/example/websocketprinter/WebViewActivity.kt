/*
 * Shows the web app in a WebView that fills the activity, with JavaScript on, and registers three
 * native objects that the page calls by name: Android, NativeTcpBridge and StreamManager, each
 * built with this WebView.
 */
package com.example.websocketprinter

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity

class WebViewActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        // The objects are added before loadUrl because a WebView exposes injected interfaces only
        // to pages loaded after the call.
        webView.addJavascriptInterface(WebAppInterface(this, webView), "Android")
        webView.addJavascriptInterface(NativeTcpBridge(webView), "NativeTcpBridge")
        webView.addJavascriptInterface(StreamManager(this, webView), "StreamManager")
        setContentView(webView)
        webView.loadUrl(getString(R.string.web_app_url))
    }
}
