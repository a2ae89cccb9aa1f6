/*
 * Records every script evaluated on the WebView, in arrival order, and still passes each one on to
 * Robolectric's ShadowWebView. Tests take the scripts one at a time with nextScript, which keeps
 * driving the main looper until one arrives.
 */
package com.example.websocketprinter

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.ArrayDeque
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView standing in for the page: it keeps every script that the bridges evaluate, in order. */
@Implements(WebView::class)
class PageShadow : ShadowWebView() {

    private val scripts = ArrayDeque<String>()

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        scripts.add(script!!)
        super.evaluateJavascript(script, callback)
    }

    /** The next script evaluated in the page, running the main looper (where the bridges post them) until it comes. */
    fun nextScript(): String {
        // Waits at most 10 s. Sleeping before each idle gives background threads, such as socket
        // readers, time to post their script.
        val deadline = System.currentTimeMillis() + 10000
        while (scripts.isEmpty()) {
            check(System.currentTimeMillis() < deadline) { "no script evaluated in the page" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // remove takes the oldest script, so a test must consume earlier scripts before it can
        // check a later one, as StreamManagerTest does with event().
        return scripts.remove()
    }
}
