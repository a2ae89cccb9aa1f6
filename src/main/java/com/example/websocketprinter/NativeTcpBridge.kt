/*
 * Lets page JavaScript make a one-shot TCP exchange: a worker thread sends the string, reads one
 * UTF-8 line and passes the JSON text {"success": line} or {"error": message}, as a string
 * argument, to the global JavaScript function the caller names.
 */
package com.example.websocketprinter

import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.Socket
import org.json.JSONObject

class NativeTcpBridge(private val webView: WebView) {

    @JavascriptInterface
    fun makeTcpCall(ip: String, port: Int, data: String, callbackFunctionName: String) {
        Thread {
            val resultJson = try {
                // soTimeout limits only the read: if no line arrives within 5000 ms, a
                // SocketTimeoutException (an IOException) is thrown and the error branch answers.
                Socket(ip, port).apply { soTimeout = 5000 }.use { socket ->
                    val outputStream = socket.getOutputStream()
                    outputStream.write(data.toByteArray())

                    BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8)).use { reader ->
                        val response = reader.readLine() ?: ""

                        JSONObject().put("success", response).toString()
                    }
                }
            } catch (e: IOException) {
                Log.e("TCP_CALL", "Errore durante la chiamata TCP", e)
                JSONObject().put("error", "Errore TCP: ${e.message}").toString()
            }

            // Invia la risposta al WebView
            val jsCode = "window[${JSONObject.quote(callbackFunctionName)}](${JSONObject.quote(resultJson)});"
            // evaluateJavascript needs the WebView's UI thread, so the worker posts the call
            // there.
            webView.post {
                webView.evaluateJavascript(jsCode, null)
            }
        }.start()
    }
}
