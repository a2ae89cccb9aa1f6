// Stand-in for the ESC/POS printer library (com.khairo.escposprinter), which no registry here serves:
// a small replacement with only the members that the app calls. A connection to one USB printer.
package com.khairo.escposprinter.connection.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.IOException

class UsbConnection(private val usbManager: UsbManager, val device: UsbDevice) {

    private var connection: UsbDeviceConnection? = null
    private var printerInterface: UsbInterface? = null
    private var endpoint: UsbEndpoint? = null

    /** Opens the device and claims its printer interface, whose bulk OUT endpoint takes the data. */
    fun connect() {
        if (connection != null) return
        val usbInterface = device.printerInterface()
            ?: throw IOException("Nessuna interfaccia stampante su ${device.deviceName}")
        endpoint = (0 until usbInterface.endpointCount).map { usbInterface.getEndpoint(it) }
            .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }
            ?: throw IOException("Nessun endpoint bulk OUT su ${device.deviceName}")
        val opened = usbManager.openDevice(device) ?: throw IOException("Impossibile aprire ${device.deviceName}")
        if (!opened.claimInterface(usbInterface, true)) {
            opened.close()
            throw IOException("Interfaccia stampante non disponibile su ${device.deviceName}")
        }
        printerInterface = usbInterface
        connection = opened
    }

    fun write(bytes: ByteArray) {
        val opened = connection ?: throw IOException("Stampante USB non connessa")
        if (opened.bulkTransfer(endpoint, bytes, bytes.size, TIMEOUT_MS) < 0) {
            throw IOException("Invio alla stampante USB non riuscito")
        }
    }

    fun disconnect() {
        connection?.let {
            it.releaseInterface(printerInterface)
            it.close()
        }
        connection = null
    }

    private companion object {
        const val TIMEOUT_MS = 5000
    }
}

/** The device's first interface of the printer class, or null. */
internal fun UsbDevice.printerInterface(): UsbInterface? =
    (0 until interfaceCount).map { getInterface(it) }.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
