/*
 * Keeps the whole app alive as a long-running test that asserts nothing. Until the deadline, each
 * 100 ms pass drains the main looper so posted work and bridge callbacks run, then empties
 * PrinterShadow's buffer and prints any bytes found.
 */
package com.example.websocketprinter

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app's start, with Robolectric as the Android host: attaches the USB printer 0x0483/0x811E,
 * builds MainActivity and the WebViewActivity that it starts, keeps the main looper running for
 * -Dapp.seconds (120 by default) while ws://localhost:8789 serves, prints the bytes that the printer
 * receives, then destroys both activities. Run: mvn -q test -Dtest=AppLauncher -Dapp.seconds=120
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrinterShadow::class])
class AppLauncher {

    @Test
    fun run() {
        val application = RuntimeEnvironment.getApplication()
        PrinterShadow.attachPrinter(application)
        val app = AppHost()
        println("WebSocketPrinter avviato: ws://localhost:8789")
        // app.seconds must be a whole number; anything else throws NumberFormatException before
        // the loop starts. For example, 120 gives a deadline 120000 ms from now.
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("app.seconds") ?: "120").toLong()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val bytes = PrinterShadow.takeReceived()
            if (bytes.isNotEmpty()) {
                // Each nonempty batch is shown as hex pairs and as UTF-8, so ciao printed by the
                // app appears as 1B 40 63 69 61 6F 0A.
                println("Stampante USB: " + bytes.joinToString(" ") { "%02X".format(it) } + " | " + String(bytes, Charsets.UTF_8))
            }
            Thread.sleep(100)
        }
        app.destroy()
    }
}
