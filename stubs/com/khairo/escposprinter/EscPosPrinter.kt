// Stand-in for the ESC/POS printer library (com.khairo.escposprinter), which no registry here serves:
// a small replacement with only the members that the app calls. Turns text into ESC/POS bytes.
package com.khairo.escposprinter

import com.khairo.escposprinter.connection.usb.UsbConnection

class EscPosPrinter(
    private val printerConnection: UsbConnection,
    val printerDpi: Int,
    val printerWidthMM: Float,
    val printerNbrCharactersPerLine: Int
) {

    /** Sends ESC @ (initialise), the text and a line feed to the printer. */
    fun printFormattedText(text: String) {
        printerConnection.connect()
        // Unlike the library, this stub parses no formatting tags: the text is sent raw.
        printerConnection.write(INITIALIZE + text.toByteArray(Charsets.UTF_8) + LINE_FEED)
    }

    fun disconnectPrinter() {
        printerConnection.disconnect()
    }

    private companion object {
        val INITIALIZE = byteArrayOf(0x1B, 0x40)
        val LINE_FEED = byteArrayOf(0x0A)
    }
}
