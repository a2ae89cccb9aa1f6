// Stand-in for the ESC/POS printer library (com.khairo.escposprinter), which no registry here serves:
// a small replacement with only the members that the app calls. Finds the attached USB printers.
package com.khairo.escposprinter.connection.usb

import android.content.Context
import android.hardware.usb.UsbManager

class UsbPrintersConnections(context: Context) {

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /** The attached USB devices that have a printer interface. */
    val list: Array<UsbConnection>?
        get() = usbManager.deviceList.values
            .filter { it.printerInterface() != null }
            .map { UsbConnection(usbManager, it) }
            .toTypedArray()
}
