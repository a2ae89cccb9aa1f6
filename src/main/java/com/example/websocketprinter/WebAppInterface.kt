/*
 * Exposes printing and UI actions to page JavaScript, most of them delegated to a
 * gestioneBlueTooth helper that works with the device saved under the key "stampante". Bluetooth
 * printing checks permissions, looks up the saved device, confirms it is reachable and then writes
 * the message over a Bluetooth socket. When a step finds no usable device, the code either asks
 * the user to pick one or reports the saved one as unavailable.
 */
package com.example.websocketprinter

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

class WebAppInterface(private val context: Context, private val webView: WebView) {

    private val gestioneBlueTooth = gestioneBlueTooth(context, webView)

    @JavascriptInterface
    fun printMessage(message: String) {
        context.printMessage(message)
    }

    @JavascriptInterface
    fun printViaAPPBluetooth(message: String) {
        printViaBluetooth(message)
    }

    @JavascriptInterface
    fun scegliStampanteBTAndroid() {
        gestioneBlueTooth.selectDevice(context, "stampante")
    }

    @JavascriptInterface
    fun recuperaStampanteBluetooth(): String? {
        return gestioneBlueTooth.getSelectedDevice("stampante")
    }

    @JavascriptInterface
    fun showToast(toast: String) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
    }

    /**
     * Runs on the WebView's JavaScript bridge thread, so the blocking connect and write hold up
     * only that caller rather than the UI thread.
     */
    private fun printViaBluetooth(message: String) {
        if (!gestioneBlueTooth.checkPermissions()) {
            Log.e("MainActivity", "Errore durante la stampa via Bluetooth: permessi non concessi")
            return
        }

        try {
            val selectedDevice = gestioneBlueTooth.getSelectedDevice("stampante")
            if (selectedDevice != null) {
                val bluetoothDevice: BluetoothDevice? = gestioneBlueTooth.findBluetoothDevice(selectedDevice)

                if (bluetoothDevice != null) {
                    if (gestioneBlueTooth.checkSavedDeviceAvailability("stampante")) {
                        val socket: BluetoothSocket? = gestioneBlueTooth.createBluetoothSocket(bluetoothDevice)
                        // finally closes the socket even when connect or write throws; the
                        // exception then reaches the outer catches.
                        try {
                            socket?.connect()

                            val outputStream = socket?.outputStream
                            outputStream?.write(message.toByteArray())
                            outputStream?.flush()
                            outputStream?.close()
                        } finally {
                            socket?.close()
                        }
                        Log.d("MainActivity", "Stampa via Bluetooth riuscita.")
                    } else {
                        Log.e("MainActivity", "Device non disponibile.")
                        gestioneBlueTooth.notifyDeviceUnavailable(selectedDevice, "stampante")
                    }
                } else {
                    Log.e("MainActivity", "Stampante Bluetooth non trovata.")
                    // The saved entry maps to no known device, so the user is asked to choose
                    // again.
                    gestioneBlueTooth.selectDevice(context, "stampante")
                }
            } else {
                gestioneBlueTooth.selectDevice(context, "stampante")
            }
        } catch (e: SecurityException) {
            Log.e("MainActivity", "Errore di sicurezza durante l'accesso al Bluetooth: ${e.message}")
        } catch (e: Exception) {
            // A failure while a device is still saved is reported as that device being
            // unavailable; with none saved, the user is sent to selection.
            if (gestioneBlueTooth.getSelectedDevice("stampante") != null) {
                Log.e("MainActivity", "Errore durante la stampa via Bluetooth: ${e.message}")
                gestioneBlueTooth.notifyDeviceUnavailable(gestioneBlueTooth.getSelectedDevice("stampante").toString(), "stampante")
            } else {
                Log.e("MainActivity", "Errore durante la stampa via Bluetooth: ${e.message}")
                gestioneBlueTooth.selectDevice(context, "stampante")
            }
        }
    }

}
