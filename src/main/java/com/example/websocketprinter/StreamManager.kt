/*
 * Bridges a WebView's JavaScript to raw TCP sockets and to paired Bluetooth RFCOMM sockets. Each
 * stream gets a generated ID, and the ID's first character ('s' or 'b') selects the registry map
 * that holds it. JavaScript calls the annotated methods, which do their blocking work on new
 * threads and answer asynchronously through window.handleNativeStreamEvent with a response
 * carrying the caller's requestId. Opening a stream registers its socket, output stream and reader
 * thread before the reader starts, and sends look the output up in the same map. The reader splits
 * incoming text into messages and pushes them as streamData events, while each close path removes
 * the map entry at most once and reports the reason in streamEnd events.
 */
package com.example.websocketprinter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manages TCP and Bluetooth streams for the WebView.
 */
class StreamManager(private val context: Context, private val webView: WebView) {

    /**
     * Holds everything needed to write to and tear down one TCP stream; the reader thread is kept
     * so closing can interrupt it.
     */
    private data class ManagedTcpStream(val socket: Socket, val outputStream: OutputStream, val readerThread: Thread)
    private data class ManagedBluetoothStream(val socket: BluetoothSocket, val outputStream: OutputStream, val readerThread: Thread)

    /**
     * Concurrent maps because JS calls, per-request threads and reader threads add, read and
     * remove entries at the same time.
     */
    private val activeTcpStreams = ConcurrentHashMap<String, ManagedTcpStream>()
    private val activeBluetoothStreams = ConcurrentHashMap<String, ManagedBluetoothStream>()
    /**
     * Resolved on first use; it is null on devices without Bluetooth, which callers turn into an
     * IOException.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy { BluetoothAdapter.getDefaultAdapter() }
    /**
     * Fixed service UUID passed to createRfcommSocketToServiceRecord for every Bluetooth
     * connection.
     */
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    private fun sendEventToJs(event: JSONObject) {
        val eventJson = event.toString()
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added before a quote would itself be doubled and end the literal early. Example:
        // {"m":"it's"} becomes {"m":"it\'s"} inside the single-quoted JS string.
        val escapedJson = eventJson.replace("\\", "\\\\").replace("'", "\\'")
        val jsFunctionCall = "window.handleNativeStreamEvent('$escapedJson');"
        // WebView calls belong on its UI thread, so the script is posted there; events from all
        // worker threads queue up in posting order.
        webView.post { webView.evaluateJavascript(jsFunctionCall, null) }
    }

    @JavascriptInterface
    fun getPairedBluetoothDevices(requestId: String) {
        // Runs off the calling thread; the answer always arrives as a response event, with ok
        // false and the exception message on any failure.
        thread {
            val response = JSONObject().put("type", "response").put("requestId", requestId)
            try {
                if (context.lacksBluetoothConnectPermission()) {
                    throw SecurityException("Bluetooth permission BLUETOOTH_CONNECT not granted.")
                }
                val adapter = bluetoothAdapter ?: throw IOException("No Bluetooth adapter found.")
                // Only names are returned, with a placeholder for nameless devices;
                // openBluetoothStream later matches on this name.
                val bonded = adapter.bondedDevices.map { it.name ?: "Unknown Device" }
                response.put("ok", true).put("data", JSONArray(bonded))
            } catch (e: Exception) {
                Log.e("StreamManager", "Error getting paired devices", e)
                response.put("ok", false).put("error", e.message ?: "An unknown error occurred.")
            }
            sendEventToJs(response)
        }
    }

    @JavascriptInterface
    fun send(streamId: String, payload: String, requestId: String) {
        thread {
            val response = JSONObject().put("type", "response").put("requestId", requestId)
            try {
                // Text is sent as UTF-8, so one character may become several bytes; sendBase64 is
                // the path for arbitrary binary data.
                val bytes = payload.toByteArray(Charsets.UTF_8)

                Log.d("StreamManager", "TX streamId=$streamId len=${bytes.size} ascii=$payload")

                // The first character routes the lookup: 's' means TCP and 'b' means Bluetooth,
                // while an empty ID gives null and the EMPTY_STREAM_ID code.
                val streamType = streamId.firstOrNull()
                val output: OutputStream? = when (streamType) {
                    's' -> activeTcpStreams[streamId]?.outputStream
                    'b' -> activeBluetoothStreams[streamId]?.outputStream
                    else -> null
                }

                if (output == null) {
                    val errorCode = when (streamType) {
                        's' -> "STREAM_NOT_FOUND"
                        'b' -> "BT_STREAM_NOT_FOUND"
                        null -> "EMPTY_STREAM_ID"
                        else -> "INVALID_STREAM_ID"
                    }
                    response.put("ok", false).put("error", errorCode)
                    sendEventToJs(response)
                    return@thread
                }

                // ok is reported only after flush returns; any exception skips to the catch, which
                // reports WRITE_FAILED.
                output.write(bytes)
                output.flush()
                response.put("ok", true)
                sendEventToJs(response)

            } catch (e: Exception) {
                Log.e("StreamManager", "Write error on stream $streamId", e)
                response.put("ok", false).put("error", "WRITE_FAILED: ${e.message}")
                sendEventToJs(response)
                // Ensure stream is closed on write error
                if (streamId.firstOrNull() == 's' && activeTcpStreams.containsKey(streamId)) {
                    // Closing here also emits a streamEnd with reason write_error, posted after
                    // the failed response.
                    closeStreamInternal(streamId, "write_error")
                } else if (streamId.firstOrNull() == 'b' && activeBluetoothStreams.containsKey(streamId)) {
                    closeStreamInternal(streamId, "write_error")
                }
            }
        }
    }

    @JavascriptInterface
    fun closeStream(streamId: String, requestId: String) {
        // Runs on the calling thread, not a worker. It returns false when the ID is unknown or
        // already closed, for example after the reader ended the stream.
        val success = closeStreamInternal(streamId, "local_close")
        sendEventToJs(JSONObject()
            .put("type", "response").put("requestId", requestId).put("ok", success)
            .apply { if (!success) put("error", "Stream not found: $streamId") }
        )
    }

    @JavascriptInterface
    fun openStream(ip: String, port: Int, requestId: String) {
        val streamId = "s-${UUID.randomUUID()}"
        thread {
            try {
                // The 250 ms read timeout lets the reader wake on quiet connections to flush
                // partial text; a failed connect throws IOException and becomes an error response.
                val socket = Socket(ip, port).apply { soTimeout = 250 }
                val readerThread = buildReaderThread(streamId, socket.getInputStream())
                // Registered before the reader starts, so a stream that ends at once still finds
                // its entry in the reader's cleanup, and sends find it as soon as JS receives the
                // ID.
                activeTcpStreams[streamId] = ManagedTcpStream(socket, socket.getOutputStream(), readerThread)
                readerThread.start()
                Log.d("StreamManager", "OPEN OK streamId=$streamId tcp://$ip:$port")
                sendEventToJs(createOpenSuccessResponse(requestId, streamId))
            } catch (e: IOException) {
                sendEventToJs(createOpenErrorResponse(requestId, e))
            }
        }
    }
    @JavascriptInterface
    fun sendBase64(streamId: String, b64: String, requestId: String) {
        thread {
            val resp = JSONObject().put("type", "response").put("requestId", requestId)
            try {
                // Invalid Base64 throws IllegalArgumentException, which is caught below like a
                // write failure.
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                when (streamId.firstOrNull()) {
                    's' -> {
                        val ms = activeTcpStreams[streamId] ?: throw IOException("TCP stream not found")
                        ms.outputStream.write(bytes); ms.outputStream.flush()
                    }
                    'b' -> {
                        val ms = activeBluetoothStreams[streamId] ?: throw IOException("Bluetooth stream not found")
                        ms.outputStream.write(bytes); ms.outputStream.flush()
                    }
                    else -> throw IOException("Invalid stream type for ID: $streamId")
                }
                resp.put("ok", true)
            } catch (e: Exception) {
                Log.e("StreamManager", "Write error on stream $streamId (sendBase64)", e)
                resp.put("ok", false).put("error", "Write failed: ${e.message}")
                // Any failure, including a decode error, closes the stream if it is registered; an
                // unknown ID simply makes this return false with no event.
                closeStreamInternal(streamId, "write_error")
            }
            // Sent after closing, so on failure the streamEnd event reaches JS before this
            // response.
            sendEventToJs(resp)
        }
    }

    @JavascriptInterface
    fun openBluetoothStream(deviceName: String, requestId: String) {
        val streamId = "b-${UUID.randomUUID()}"
        thread {
            try {
                if (context.lacksBluetoothConnectPermission()) {
                    throw SecurityException("Bluetooth permission BLUETOOTH_CONNECT not granted.")
                }
                val adapter = bluetoothAdapter ?: throw IOException("No Bluetooth adapter found.")
                if (!adapter.isEnabled) throw IOException("Bluetooth is not enabled.")
                // Takes the first bonded device whose name equals deviceName ignoring case; among
                // duplicate names only the first is used.
                val device = adapter.bondedDevices.firstOrNull { it.name.equals(deviceName, ignoreCase = true) } ?: throw IOException("Device not found or not paired: $deviceName")
                // connect blocks until the link is up or fails. No read timeout is set here,
                // unlike TCP.
                val socket = device.createRfcommSocketToServiceRecord(sppUuid).apply { connect() }
                val readerThread = buildReaderThread(streamId, socket.getInputStream())
                activeBluetoothStreams[streamId] = ManagedBluetoothStream(socket, socket.getOutputStream(), readerThread)
                readerThread.start()
                sendEventToJs(createOpenSuccessResponse(requestId, streamId))
            } catch (e: Exception) {
                // Every exception is caught, so a missing permission also reaches JS as an error
                // response.
                sendEventToJs(createOpenErrorResponse(requestId, e))
            }
        }
    }

    private fun closeStreamInternal(streamId: String, reason: String): Boolean {
        return when (streamId.firstOrNull()) {
            's' -> closeTcpStreamInternal(streamId, reason)
            'b' -> closeBluetoothStreamInternal(streamId, reason)
            else -> false
        }
    }

    private fun closeTcpStreamInternal(streamId: String, reason: String): Boolean {
        // remove is atomic, so when a local close and the reader's cleanup race, only one proceeds
        // and the other returns false here.
        val stream = activeTcpStreams.remove(streamId) ?: return false
        Log.d("StreamManager", "Closing TCP stream $streamId, reason: $reason")
        try {
            // Interrupt ends the loop at its next check, and closing the socket makes a blocked
            // read throw, which ends the reader.
            stream.readerThread.interrupt()
            stream.socket.close()
        } catch (_: Exception) {}

        // internal_cleanup sends nothing, because it comes from the reader, which has already sent
        // remote_close or read_error itself.
        if (reason == "local_close" || reason == "write_error") {
            sendEventToJs(createStreamEndEvent(streamId, reason))
        }
        return true
    }

    private fun closeBluetoothStreamInternal(streamId: String, reason: String): Boolean {
        val stream = activeBluetoothStreams.remove(streamId) ?: return false
        Log.d("StreamManager", "Closing BT stream $streamId, reason: $reason")
        try {
            stream.readerThread.interrupt()
            stream.socket.close()
        } catch (_: Exception) {}

        // Same rule as for TCP: only local_close and write_error announce streamEnd here.
        if (reason == "local_close" || reason == "write_error") {
            sendEventToJs(createStreamEndEvent(streamId, reason))
        }
        return true
    }

    /**
     * Returns an unstarted thread so the caller can register the stream first.
     */
    private fun buildReaderThread(streamId: String, input: InputStream): Thread {
        return thread(start = false) {
            val reader = input.reader(Charsets.UTF_8)
            val buffer = CharArray(4096)
            val sb = StringBuilder()
            // depth counts open braces and inJson marks that the current message is a JSON object;
            // both reset on every flush.
            var depth = 0
            var inJson = false
            var lastSlice = System.currentTimeMillis()

            // Sends the trimmed buffer as one streamData event, drops it if only whitespace, and
            // resets the framing state.
            fun flushOne(why: String) {
                if (sb.isEmpty()) return
                val s = sb.toString().trim()
                if (s.isNotEmpty()) {
                    Log.d("StreamManager", "Flushing chunk for $streamId ($why): $s")
                    val msg = JSONObject().put("type", "streamData").put("streamId", streamId).put("data", s)
                    sendEventToJs(msg)
                }
                sb.setLength(0); depth = 0; inJson = false
            }

            try {
                while (!Thread.currentThread().isInterrupted) {
                    try {
                        val n = reader.read(buffer)
                        if (n == -1) break
                        lastSlice = System.currentTimeMillis()
                        val chunk = String(buffer, 0, n)
                        for (ch in chunk) {
                            // Leading whitespace is skipped, so blank lines and the newline after
                            // a JSON object never start a message.
                            if (sb.isEmpty() && ch.isWhitespace()) continue
                            sb.append(ch)
                            // Text before the first brace stays in the buffer and goes out
                            // together with the JSON object.
                            if (!inJson && ch == '{') inJson = true

                            // Example: {"a":{"b":1}} raises depth to 2, falls back to 0 at the
                            // last brace and flushes the whole object, even without a newline.
                            if (inJson) {
                                if (ch == '{') depth++
                                if (ch == '}') depth--
                                if (depth == 0 && sb.isNotEmpty()) flushOne("json_balanced")
                            } else {
                                // Outside JSON, CR or LF ends a message; with CRLF the LF meets an
                                // empty buffer and is skipped.
                                if (ch == '\n' || ch == '\r') flushOne("newline_or_cr")
                            }
                        }
                    } catch (e: SocketTimeoutException) {
                        // Example: data arrives, then silence; read throws after 250 ms, the
                        // elapsed time exceeds 200 ms, and the partial tail is flushed.
                        val elapsed = System.currentTimeMillis() - lastSlice
                        if (elapsed > 200L) {
                            val tail = sb.toString().trim()
                            // Both branches send the whole buffer and differ only in the logged
                            // reason.
                            if (inJson && depth == 0 && tail.endsWith('}')) flushOne("timeout_json_tail")
                            else if (tail.isNotEmpty()) flushOne("timeout_text_tail")
                        }
                    }
                }
                // Reached on end of stream or interrupt; leftover text is sent before the
                // streamEnd event.
                flushOne("eof_remaining")
                sendEventToJs(createStreamEndEvent(streamId, "remote_close"))
            } catch (e: IOException) {
                // An IOException whose message is Socket closed, compared ignoring case, is
                // treated as a local close, so no read_error is reported.
                if (!"Socket closed".equals(e.message, true)) {
                    Log.e("StreamManager", "Read error on stream $streamId", e)
                    sendEventToJs(createStreamEndEvent(streamId, "read_error", e.message))
                }
            } finally {
                // Always runs; after a local close the entry is gone and this returns false,
                // otherwise it removes and closes the stream without another event.
                closeStreamInternal(streamId, "internal_cleanup")
            }
        }
    }

    /**
     * A successful open carries the new ID under data.streamId.
     */
    private fun createOpenSuccessResponse(requestId: String, streamId: String) = JSONObject()
        .put("type", "response").put("requestId", requestId).put("ok", true)
        .put("data", JSONObject().put("streamId", streamId))

    private fun createOpenErrorResponse(requestId: String, e: Exception): JSONObject {
        Log.e("StreamManager", "Failed to open stream for request $requestId", e)
        return JSONObject()
            .put("type", "response").put("requestId", requestId).put("ok", false)
            .put("error", "Failed to connect: ${e.message}")
    }

    /**
     * error is added only when given, as for read_error.
     */
    private fun createStreamEndEvent(streamId: String, reason: String, error: String? = null): JSONObject {
        return JSONObject().put("type", "streamEnd").put("streamId", streamId).put("reason", reason)
            .apply { if (error != null) put("error", error) }
    }
}
