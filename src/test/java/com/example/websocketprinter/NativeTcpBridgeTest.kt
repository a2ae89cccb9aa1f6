/*
 * Tests NativeTcpBridge.makeTcpCall against local ServerSockets. The bridge sends a request and
 * hands the page's named callback a JSON object, with success holding the first answer line or
 * error holding a message. Results reach the test through PageShadow, which records the script the
 * bridge evaluates.
 */
package com.example.websocketprinter

import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class NativeTcpBridgeTest {

    private val app = AppHost()
    private val tcp = app.bridge("NativeTcpBridge") as NativeTcpBridge

    @After
    fun destroy() {
        app.destroy()
    }

    /** The page's callback named in the call, and the JSON that it was handed. */
    private fun callbackResult(callback: String): JSONObject {
        val script = app.page.nextScript()
        assertTrue(script, script.startsWith("window[\"$callback\"]("))
        // The callback gets one argument, a JavaScript string literal of the JSON. Wrapping that
        // literal in [ ] and parsing it as a JSONArray removes the quoting, and getString(0) gives
        // the JSON text. For example, window["onRisposta"]("{\"success\":\"pronto\"}"); yields
        // {"success":"pronto"}.
        return JSONObject(JSONArray("[" + script.substringAfter("](").removeSuffix(");") + "]").getString(0))
    }

    @Test
    fun theAnswerLineReachesTheCallback() {
        ServerSocket(0).use { server ->
            val request = CompletableFuture<String>()
            // accept blocks, so the peer runs on its own thread while the test thread calls
            // makeTcpCall.
            thread {
                server.accept().use { peer ->
                    val buffer = ByteArray(64)
                    // Reads a single chunk of at most 64 bytes; the assertion below expects that
                    // chunk to be exactly PING.
                    request.complete(String(buffer, 0, peer.getInputStream().read(buffer)))
                    // Two lines are sent, and only the first, without its line end, is expected in
                    // success.
                    peer.getOutputStream().write("pronto\naltro\n".toByteArray())
                }
            }

            tcp.makeTcpCall("localhost", server.localPort, "PING", "onRisposta")

            assertEquals("pronto", callbackResult("onRisposta").getString("success"))
            assertEquals("PING", request.get(5, SECONDS))
        }
    }

    @Test
    fun anAnswerWithNoLineEndTimesOut() {
        ServerSocket(0).use { server ->
            tcp.makeTcpCall("localhost", server.localPort, "PING", "onRisposta")
            // The peer writes no line end and keeps the connection open, so the bridge's read can
            // only end by timing out.
            server.accept().use { peer ->
                peer.getOutputStream().write("senza fine".toByteArray())

                assertEquals("Errore TCP: Read timed out", callbackResult("onRisposta").getString("error"))
            }
        }
    }

    @Test
    fun aClosedPortReportsTheError() {
        // A free port is bound and closed at once, so nothing should be listening there when the
        // bridge connects.
        val port = ServerSocket(0).use { it.localPort }

        tcp.makeTcpCall("localhost", port, "PING", "onRisposta")

        assertTrue(callbackResult("onRisposta").getString("error").startsWith("Errore TCP: "))
    }
}
