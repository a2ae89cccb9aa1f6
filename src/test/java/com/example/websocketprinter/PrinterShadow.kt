/*
 * Replaces UsbDeviceConnection.bulkTransfer for tests that name this shadow in @Config, so every
 * transfer goes into one static buffer instead of a device. attachPrinter registers a fake USB
 * device with a printer-class interface and a single bulk OUT endpoint, and takeReceived drains
 * the buffer. Because the buffer is static, it outlives each test, so callers drain it before they
 * use it.
 */
package com.example.websocketprinter

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric's USB connection standing in for the ESC/POS printer: it keeps the bytes that the app
 * sends by bulk transfer, so the launcher and the tests can see what was printed.
 */
@Implements(UsbDeviceConnection::class)
class PrinterShadow : ShadowUsbDeviceConnection() {

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray?, length: Int, timeout: Int): Int {
        // The buffer's own lock keeps a write and a drain from different threads from
        // interleaving. Returning length reports every transfer as fully sent, so
        // UsbConnection.write never sees a negative result.
        synchronized(received) { received.write(buffer!!, 0, length) }
        return length
    }

    companion object {
        private val received = ByteArrayOutputStream()

        /** What the printer received since the last call. */
        fun takeReceived(): ByteArray = synchronized(received) { received.toByteArray().also { received.reset() } }

        /** Attaches the printer that the app looks for (0x0483 / 0x811E) to the USB host. */
        fun attachPrinter(context: Context) {
            // Endpoint address 0x01 has the direction bit clear, so the endpoint's direction is
            // OUT, which UsbConnection needs in order to pick it.
            val bulkOut = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
            // USB_CLASS_PRINTER is the interface class that printerInterface() in the
            // UsbConnection stub matches on.
            val printer = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
            printer.setEndpoints(arrayOf(bulkOut))
            val configuration = UsbConfiguration(1, "default", 0, 50)
            configuration.setInterfaces(arrayOf(printer))
            val device = UsbDevice.Builder(
                "/dev/bus/usb/001/002", 0x483, 0x811E, 0, 0, 0, "STMicroelectronics", "POS58", "1.0",
                arrayOf(configuration), "1", false, false, false, false, false
            ).build(ReflectionHelpers.createNullProxy(IUsbSerialReader::class.java))
            // Passing true also grants the app permission for the device, so openDevice can
            // succeed without a prompt.
            shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
            // Drops anything already in the buffer, so callers start from empty.
            takeReceived()
        }
    }
}
