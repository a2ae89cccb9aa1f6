/*
 * Checks that WebViewActivity loads the web_app_url page with JavaScript enabled and the three
 * bridge objects under their names, and that printMessage on the Android bridge reaches the USB
 * printer through PrinterShadow.
 */
package com.example.websocketprinter

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrinterShadow::class])
class WebViewActivityTest {

    private val application = RuntimeEnvironment.getApplication()

    private val app = AppHost()

    @After
    fun destroy() {
        app.destroy()
    }

    @Test
    fun showsTheWebAppWithJavaScriptAndTheThreeBridges() {
        val webView = app.webView

        assertEquals(application.getString(R.string.web_app_url), shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is WebAppInterface)
        assertTrue(shadowOf(webView).getJavascriptInterface("NativeTcpBridge") is NativeTcpBridge)
        assertTrue(shadowOf(webView).getJavascriptInterface("StreamManager") is StreamManager)
    }

    @Test
    fun pagePrintMessageReachesTheUsbPrinter() {
        // The printer is attached only after AppHost has built the activities, and printing must
        // still reach it.
        PrinterShadow.attachPrinter(application)
        val android = app.bridge("Android") as WebAppInterface

        android.printMessage("dalla pagina")

        // attachPrinter drained the buffer, so only this message is there, framed by ESC @ and a
        // line feed.
        assertArrayEquals("\u001B@dalla pagina\n".toByteArray(), PrinterShadow.takeReceived())
    }
}
