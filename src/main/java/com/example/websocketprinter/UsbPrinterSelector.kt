/*
 * Finds an attached USB printer by vendor and product ID, returning the first match among the
 * connections the escpos library lists, or null when the list is missing or nothing matches.
 */
package com.example.websocketprinter

import android.content.Context
import com.khairo.escposprinter.connection.usb.UsbConnection
import com.khairo.escposprinter.connection.usb.UsbPrintersConnections

class UsbPrinterSelector(private val context: Context) {
    fun getPrinter(vendorId: Int, productId: Int): UsbConnection? {
        val printerConnections = UsbPrintersConnections(context)

        // Scarta eventuali valori null
        return printerConnections.list?.filterNotNull()?.find {
            it.device?.vendorId == vendorId && it.device?.productId == productId
        }
    }
}
