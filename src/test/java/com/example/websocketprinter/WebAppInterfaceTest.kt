/*
 * Tests the Android bridge. It covers picking a bonded Bluetooth printer from a dialog, which
 * saves it and tells the page, and printing text to the saved printer over Robolectric's socket.
 * It also checks the fallbacks when Bluetooth is off, no printer is saved, the connection fails or
 * permissions are missing, and showing a toast. Each test gets a fresh AppHost with the printer
 * paired and BLUETOOTH_CONNECT granted, and @Before adds BLUETOOTH_SCAN.
 */
package com.example.websocketprinter

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.os.Build
import android.os.Looper
import android.view.ContextThemeWrapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class WebAppInterfaceTest {

    private val application = RuntimeEnvironment.getApplication()
    private val app = AppHost()
    private val android = app.bridge("Android") as WebAppInterface
    /**
     * Properties initialise in order, so the printer is paired only after AppHost has set up both
     * activities.
     */
    private val printer = app.pairPrinter()

    @Before
    fun grantScan() {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
    }

    @After
    fun destroy() {
        app.destroy()
    }

    private fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Opens the chooser and clicks its first item, the only bonded device, which saves it as the
     * printer.
     */
    private fun choosePrinter() {
        android.scegliStampanteBTAndroid()
        shadowOf(latestDialog()).clickOnItem(0)
    }

    @Test
    fun choosingAPrinterSavesItAndTellsThePage() {
        android.scegliStampanteBTAndroid()
        val dialog = shadowOf(latestDialog())
        assertEquals("Seleziona un dispositivo", dialog.title)
        assertEquals(listOf("Stampante BT"), dialog.items.map { it.toString() })

        dialog.clickOnItem(0)

        assertEquals("Stampante BT", android.recuperaStampanteBluetooth())
        assertEquals("Dispositivo selezionato: Stampante BT", ShadowToast.getTextOfLatestToast())
        // The page hears of the choice through FunzioniTutte.aggiornaNomeStampanteBTAndroid, with
        // the name as a quoted JavaScript string.
        assertEquals("FunzioniTutte.aggiornaNomeStampanteBTAndroid(\"Stampante BT\")", app.page.nextScript())
    }

    @Test
    fun withBluetoothOffThereIsNoChoice() {
        // Turned off after pairPrinter enabled it, so the chooser finds no usable adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)

        android.scegliStampanteBTAndroid()

        assertEquals("Bluetooth non disponibile o disabilitato", ShadowToast.getTextOfLatestToast())
        // null means that no dialog was shown in this test.
        assertNull(latestDialog())
    }

    @Test
    fun printingSendsTheTextToTheSavedPrinter() {
        choosePrinter()

        android.printViaAPPBluetooth("ciao")

        // The text arrives as given, with no ESC @ or line feed added, unlike the USB path.
        assertEquals("ciao", String(shadowOf(app.printerSocket(printer)).outputStreamSink.readBytes()))
    }

    @Test
    fun onAndroid11PrintingNeedsNoConnectPermission() {
        // SDK_INT is set to Android 11, so BLUETOOTH_CONNECT is denied and fine location is
        // granted, and printing must still go through.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        choosePrinter()

        android.printViaAPPBluetooth("ciao")

        val sink = shadowOf(app.printerSocket(printer)).outputStreamSink
        // Reads only the bytes available now, rather than reading on to the end of the stream.
        assertEquals("ciao", String(sink.readNBytes(sink.available())))
    }

    @Test
    fun withNoSavedPrinterPrintingOpensTheChoice() {
        // A fresh app has no saved printer, so the lookup gives null.
        assertNull(android.recuperaStampanteBluetooth())

        android.printViaAPPBluetooth("ciao")

        assertEquals("Seleziona un dispositivo", shadowOf(latestDialog()).title)
    }

    @Test
    fun aFailedConnectionOffersANewChoice() {
        choosePrinter()
        // Closing the shared socket first makes the print attempt fail, which brings up the dialog
        // below.
        app.printerSocket(printer).close()

        android.printViaAPPBluetooth("ciao")

        val dialog = latestDialog()!!
        assertEquals("Dispositivo non disponibile", shadowOf(dialog).title)
        assertEquals(R.style.CustomAlertDialogTheme, (dialog.context as ContextThemeWrapper).themeResId)
        // The positive button reopens the device chooser only once the main looper runs, hence the
        // idle before the check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Seleziona un dispositivo", shadowOf(latestDialog()).title)
    }

    @Test
    fun withoutPermissionsTheyAreRequestedAndNothingIsSent() {
        choosePrinter()
        // SCAN is denied only after the printer is chosen, so the missing permission is met while
        // printing, and the request lists SCAN before CONNECT.
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)

        android.printViaAPPBluetooth("ciao")

        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(app.web.get()).lastRequestedPermission.requestedPermissions.toList()
        )
        // Nothing was written to the printer's socket.
        assertEquals(0, shadowOf(app.printerSocket(printer)).outputStreamSink.available())
    }

    @Test
    fun showToastShowsTheText() {
        android.showToast("Ciao dalla pagina")

        assertEquals("Ciao dalla pagina", ShadowToast.getTextOfLatestToast())
    }
}
