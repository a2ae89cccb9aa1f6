/*
 * Tests the StreamManager bridge: TCP and Bluetooth streams that are opened, written, read and
 * closed, error codes for stream ids that are not open, and the listing of paired devices under
 * the BLUETOOTH_CONNECT rule. Every answer arrives as a script calling
 * window.handleNativeStreamEvent with a JSON event. A response carries the caller's requestId, ok,
 * and data or error, while streamData and streamEnd carry a streamId. Events are read strictly in
 * order through PageShadow.
 */
package com.example.websocketprinter

import android.Manifest
import android.os.Build
import android.util.Base64
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class StreamManagerTest {

    private val application = RuntimeEnvironment.getApplication()
    private val app = AppHost()
    private val streams = app.bridge("StreamManager") as StreamManager

    @After
    fun destroy() {
        app.destroy()
    }

    /** The next event handed to window.handleNativeStreamEvent('<json>'). */
    private fun event(): JSONObject {
        val script = app.page.nextScript()
        assertTrue(script, script.startsWith("window.handleNativeStreamEvent('"))
        val quoted = script.removePrefix("window.handleNativeStreamEvent('").removeSuffix("');")
        // The JSON sits inside a single-quoted JavaScript string. The regex drops each backslash
        // and keeps the character after it, so \" or \' becomes the bare quote.
        return JSONObject(Regex("""\\(.)""").replace(quoted) { it.groupValues[1] })
    }

    /**
     * Fails if the next event is anything other than the response to this requestId, such as
     * streamData or the answer to another call.
     */
    private fun response(requestId: String): JSONObject =
        event().also { assertEquals("response", it.getString("type")); assertEquals(requestId, it.getString("requestId")) }

    @Test
    fun aTcpStreamCarriesLinesAndJsonBothWaysUntilClosed() {
        ServerSocket(0).use { server ->
            streams.openStream("localhost", server.localPort, "apri")
            server.accept().use { peer ->
                val streamId = response("apri").also { assertTrue(it.getBoolean("ok")) }
                    .getJSONObject("data").getString("streamId")
                // TCP stream ids start with s- and Bluetooth ones with b-; the error codes below
                // show that send picks the stream table by this prefix.
                assertTrue(streamId.startsWith("s-"))

                // Two items arrive in one write, and the second has no line end after it. Each
                // must still come out as its own streamData event, in order.
                peer.getOutputStream().write("riga uno\n{\"a\":{\"b\":1}}".toByteArray())
                for (data in listOf("riga uno", "{\"a\":{\"b\":1}}")) {
                    val received = event()
                    assertEquals("streamData", received.getString("type"))
                    assertEquals(streamId, received.getString("streamId"))
                    assertEquals(data, received.getString("data"))
                }

                streams.send(streamId, "ciao", "invio")
                assertTrue(response("invio").getBoolean("ok"))
                streams.sendBase64(streamId, Base64.encodeToString("xyz".toByteArray(), Base64.NO_WRAP), "invio64")
                assertTrue(response("invio64").getBoolean("ok"))
                // readNBytes(7) blocks until both sends arrive, showing that they reach the peer
                // in order as raw bytes: the text as given and the base64 decoded.
                assertEquals("ciaoxyz", String(peer.getInputStream().readNBytes(7)))

                streams.closeStream(streamId, "chiudi")
                // streamEnd with reason local_close comes before the response to closeStream, so
                // these reads must stay in this order.
                val end = event()
                assertEquals("streamEnd", end.getString("type"))
                assertEquals("local_close", end.getString("reason"))
                assertTrue(response("chiudi").getBoolean("ok"))
                // -1 shows that the socket was closed from the app's side.
                assertEquals(-1, peer.getInputStream().read())
            }
        }
    }

    @Test
    fun streamsThatAreNotOpenAnswerTheirErrorCodes() {
        // An empty id and an id with an unknown prefix get their own codes, apart from the
        // not-found codes for the s- and b- prefixes.
        val codes = mapOf(
            "s-nessuno" to "STREAM_NOT_FOUND", "b-nessuno" to "BT_STREAM_NOT_FOUND",
            "" to "EMPTY_STREAM_ID", "x-nessuno" to "INVALID_STREAM_ID"
        )
        for ((streamId, code) in codes) {
            // The stream id is part of each requestId, so every response is matched to its own
            // call.
            streams.send(streamId, "ciao", "invio$streamId")
            assertEquals(code, response("invio$streamId").getString("error"))
        }

        streams.closeStream("s-nessuno", "chiudi")
        // For closeStream the error is a message naming the id, not a code.
        assertEquals("Stream not found: s-nessuno", response("chiudi").getString("error"))

        // The port is freed before openStream is called, so the connection fails and the response
        // has ok false.
        streams.openStream("localhost", ServerSocket(0).use { it.localPort }, "apri")
        assertFalse(response("apri").getBoolean("ok"))
    }

    @Test
    fun pairedDevicesAreListedOnlyWithThePermission() {
        app.pairPrinter()

        streams.getPairedBluetoothDevices("elenco")
        // data is the list of bonded device names.
        assertEquals(JSONArray(listOf("Stampante BT")).toString(), response("elenco").getJSONArray("data").toString())

        // The permission is denied after the first call, so the same bridge is checked both with
        // and without it.
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        streams.getPairedBluetoothDevices("elenco")
        val refused = response("elenco")
        assertFalse(refused.getBoolean("ok"))
        assertEquals("Bluetooth permission BLUETOOTH_CONNECT not granted.", refused.getString("error"))
    }

    @Test
    fun onAndroid11BluetoothNeedsNoConnectPermission() {
        app.pairPrinter()
        // SDK_INT is set to Android 11, so the code takes the path for versions before
        // BLUETOOTH_CONNECT existed, and both calls succeed with that permission denied.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)

        streams.getPairedBluetoothDevices("elenco")
        assertTrue(response("elenco").getBoolean("ok"))
        streams.openBluetoothStream("Stampante BT", "apri")
        assertTrue(response("apri").getBoolean("ok"))
    }

    @Test
    fun aBluetoothStreamCarriesDataBothWays() {
        val printer = app.pairPrinter()

        // The name is given in lower case, so the match against the bonded name Stampante BT
        // ignores case.
        streams.openBluetoothStream("stampante bt", "apri")
        val streamId = response("apri").getJSONObject("data").getString("streamId")
        assertTrue(streamId.startsWith("b-"))
        // Robolectric hands the same socket to every caller, so this is the printer's side of the
        // stream that the bridge opened.
        val socket = shadowOf(app.printerSocket(printer))

        streams.send(streamId, "ciao", "invio")
        assertTrue(response("invio").getBoolean("ok"))
        assertEquals("ciao", String(socket.outputStreamSink.readNBytes(4)))

        // inputStreamFeeder plays the printer; the line reaches the page as streamData without its
        // line end.
        socket.inputStreamFeeder.write("pronto\n".toByteArray())
        val received = event()
        assertEquals("streamData", received.getString("type"))
        assertEquals("pronto", received.getString("data"))

        // A name that is not among the bonded devices gives ok false.
        streams.openBluetoothStream("Sconosciuta", "apri")
        assertFalse(response("apri").getBoolean("ok"))
    }
}
