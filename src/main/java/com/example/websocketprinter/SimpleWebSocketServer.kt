/*
 * Runs a Java-WebSocket server that greets each client, echoes every text message back and also
 * forwards it to the callback given at construction. Open connections are kept in a concurrent set
 * because the library calls these handlers from its own threads. closeAllConnections and
 * stopServer are the ways to shut the clients and the server down.
 */
package com.example.websocketprinter

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class SimpleWebSocketServer(
    port: Int,
    private val onMessageReceived: (String) -> Unit // Callback per i messaggi ricevuti
) : WebSocketServer(InetSocketAddress(port)) {

    private val activeConnections = ConcurrentHashMap.newKeySet<WebSocket>()

    init {
        // Zero turns off the library's ping-based detection of lost connections, so idle clients
        // stay open until they or the server close.
        connectionLostTimeout = 0
        // Lets a restarted server bind the port while the old socket lingers in TIME_WAIT; it
        // takes effect only when set before start().
        isReuseAddr = true
    }

    override fun onOpen(conn: WebSocket?, handshake: ClientHandshake?) {
        println("WS: New connection from ${conn?.remoteSocketAddress}")
        conn?.let { activeConnections.add(it) }
        conn?.send("WS: Welcome to the server!")
    }

    override fun onClose(conn: WebSocket?, code: Int, reason: String?, remote: Boolean) {
        println("WS: Closed connection to ${conn?.remoteSocketAddress} with exit code $code additional info: $reason")
        conn?.let { activeConnections.remove(it) }
    }

    override fun onMessage(conn: WebSocket?, message: String?) {
        println("WS: Received message from ${conn?.remoteSocketAddress}: $message")

        // Inoltra il messaggio tramite il callback
        message?.let { onMessageReceived(it) }

        conn?.send("Echo: $message")
    }

    override fun onError(conn: WebSocket?, ex: Exception?) {
        println("WS: An error occurred on connection ${conn?.remoteSocketAddress}: ${ex?.message}")
    }

    override fun onStart() {
        println("WS: Server started successfully!")
    }

    fun stopServer() {
        try {
            super.stop() // Ferma il server
            println("WS: Server stopped successfully!")
        } catch (e: Exception) {
            println("WS: Error stopping server: ${e.message}")
        }
    }

    fun closeAllConnections() {
        try {
            // Each close() leads to onClose removing the entry. The set's weakly consistent
            // iterator tolerates that during forEach, and clear() drops whatever is left.
            activeConnections.forEach { it.close() }
            activeConnections.clear()
        } catch (e: Exception) {
            println("WS: Error closing connections: ${e.message}")
        }
    }
}
