/*
 * Builds the running app under Robolectric. MainActivity is set up first, and the WebViewActivity
 * intent it started is taken from its queue and set up too. The WebView, its PageShadow and the
 * registered bridges are then reached through that activity's content view. pairPrinter and
 * printerSocket prepare Bluetooth state for a test, and destroy tears both activities down after
 * it.
 */
package com.example.websocketprinter

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.view.ViewGroup
import android.webkit.WebView
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice

/** The app as Android joins it: MainActivity, then the WebViewActivity that MainActivity starts. */
class AppHost {
    /**
     * setup() runs create, start, resume and visible, so MainActivity has already asked to start
     * WebViewActivity when the next property reads its queue.
     */
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()!!
    /**
     * generateSequence pops started intents until it reaches the first one aimed at
     * WebViewActivity. Intents queued before it, such as a Bluetooth enable request, are dropped.
     * When the queue runs empty, nextStartedActivity gives null, the sequence ends and first
     * throws.
     */
    val web = Robolectric.buildActivity(
        WebViewActivity::class.java,
        generateSequence { shadowOf(main.get()).nextStartedActivity }
            .first { it.component?.className == WebViewActivity::class.java.name }
    ).setup()!!

    /**
     * WebViewActivity sets the WebView itself as its content view, so it is the only child of
     * android.R.id.content; the cast fails if that layout changes.
     */
    val webView: WebView
        get() = web.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /** The page's side of the WebView, where the tests run with PageShadow. */
    val page: PageShadow
        get() = Shadow.extract(webView)

    /** The object that WebViewActivity registered for the page under this name. */
    fun bridge(name: String): Any = shadowOf(webView).getJavascriptInterface(name)

    /** Turns Bluetooth on with a bonded printer, "Stampante BT", and grants BLUETOOTH_CONNECT. */
    fun pairPrinter(): BluetoothDevice {
        val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(printer).setName("Stampante BT")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(printer))
        // Only BLUETOOTH_CONNECT is granted here; tests that need BLUETOOTH_SCAN grant it
        // themselves, as WebAppInterfaceTest does in its @Before.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        return printer
    }

    /** Robolectric gives every caller of createRfcommSocketToServiceRecord the same socket: the printer's side. */
    fun printerSocket(printer: BluetoothDevice): BluetoothSocket =
        printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

    /**
     * Destroys the activities in the reverse order of their creation.
     */
    fun destroy() {
        web.destroy()
        main.destroy()
    }
}
