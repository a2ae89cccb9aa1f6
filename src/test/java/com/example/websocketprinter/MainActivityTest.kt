/*
 * Tests MainActivity under Robolectric. It checks what the activity shows and starts at launch,
 * the Bluetooth permission and enable requests, and the WebSocket server on port 8789, which
 * echoes, lists and prints each text message. PrinterShadow stands in for the USB connection, so
 * printed bytes are read back with takeReceived. Each test builds its own activity through
 * start(), and @After destroys it.
 */
package com.example.websocketprinter

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import java.net.ConnectException
import java.net.Socket
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrinterShadow::class])
class MainActivityTest {

    private val application = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun clearPrinter() {
        // PrinterShadow keeps its bytes in a static buffer shared by all tests, so it is drained
        // first. Otherwise bytes left by an earlier test would be counted in this one.
        PrinterShadow.takeReceived()
    }

    @After
    fun destroy() {
        // controller is null when no activity was started or when a test destroyed it itself, as
        // shutdownFreesThePort does, so no activity is destroyed twice.
        controller?.destroy()
    }

    private fun start(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller!!.get()
    }

    /** Connects a WebSocket client once the server listens, sends each text and returns what came back. */
    private fun exchange(vararg texts: String): List<String?> {
        val replies = LinkedBlockingQueue<String>()
        val deadline = System.currentTimeMillis() + 5000
        // The server may not be listening yet, so connecting is retried every 100 ms. Each attempt
        // waits up to 1 s, and after 5 s check throws IllegalStateException.
        while (true) {
            val client = object : WebSocketClient(URI("ws://localhost:8789")) {
                override fun onOpen(handshake: ServerHandshake?) {}
                override fun onMessage(message: String) { replies.add(message) }
                override fun onClose(code: Int, reason: String?, remote: Boolean) {}
                override fun onError(ex: Exception?) {}
            }
            if (client.connectBlocking(1, SECONDS)) {
                // The first reply is the greeting sent when the connection opens. Each text is
                // then sent and its single reply awaited for up to 5 s before the next, so replies
                // pair with texts in order. poll gives null on timeout, hence the String?
                // elements.
                val received = mutableListOf(replies.poll(5, SECONDS))
                for (text in texts) {
                    client.send(text)
                    received += replies.poll(5, SECONDS)
                }
                client.closeBlocking()
                return received
            }
            check(System.currentTimeMillis() < deadline) { "server not listening on 8789" }
            Thread.sleep(100)
        }
    }

    /**
     * Reads MainActivity's private field messages by reflection, so renaming that field breaks
     * these tests when they run, not when they compile.
     */
    private fun listed(activity: MainActivity): List<String> = ReflectionHelpers.getField(activity, "messages")

    @Test
    fun startShowsTheListOpensTheWebAppAndAsksForBluetoothPermissions() {
        val activity = start()

        assertTrue(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) is ComposeView)
        // nextStartedActivity removes each intent as it is read, so the whole queue is collected
        // and the order of started activities does not matter.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertTrue(started.any { it.component?.className == WebViewActivity::class.java.name })
        // With no permissions granted, both are requested in one call, CONNECT before SCAN; the
        // list comparison fails if the order changes.
        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
    }

    @Test
    fun startWithPermissionsRequestsEnablingBluetoothWhenOff() {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // Both permissions are granted and the adapter is off before start, so launch reaches the
        // request to enable Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val activity = start()

        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertTrue(started.any { it.action == BluetoothAdapter.ACTION_REQUEST_ENABLE })
    }

    @Test
    fun shutdownFreesThePort() {
        start()
        // exchange() with no texts only waits for the greeting, which proves the server was
        // listening before the destroy.
        exchange()
        controller!!.destroy()
        controller = null

        // A refused connection after destroy shows that the server socket was closed, not merely
        // left idle.
        assertThrows(ConnectException::class.java) { Socket("localhost", 8789).close() }
    }

    @Test
    fun webSocketMessagesAreEchoedListedAndPrinted() {
        PrinterShadow.attachPrinter(application)
        val activity = start()

        val replies = exchange("primo", "secondo")

        assertEquals(listOf("WS: Welcome to the server!", "Echo: primo", "Echo: secondo"), replies)
        assertEquals(listOf("primo", "secondo"), listed(activity))
        // Each message is printed separately, as the EscPosPrinter stub writes it: ESC @, the
        // text, then a line feed. Both batches collect in the one shared buffer.
        assertArrayEquals("\u001B@primo\n\u001B@secondo\n".toByteArray(), PrinterShadow.takeReceived())
    }

    @Test
    fun withNoPrinterAMessageIsStillEchoedAndListed() {
        val activity = start()

        assertEquals(listOf("WS: Welcome to the server!", "Echo: ciao"), exchange("ciao"))
        assertEquals(listOf("ciao"), listed(activity))
        // With no printer attached, nothing reaches bulkTransfer, while the echo and the list
        // still happen.
        assertEquals(0, PrinterShadow.takeReceived().size)
    }
}
