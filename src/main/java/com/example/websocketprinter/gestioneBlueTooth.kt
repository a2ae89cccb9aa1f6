/*
 * Lets the user pick a bonded Bluetooth device from a dialog, saves its name in shared
 * preferences, pushes that name to the page in the WebView, and later turns the saved name back
 * into a BluetoothDevice and an unconnected RFCOMM socket. checkPermissions decides whether
 * Bluetooth calls may go ahead. selectDevice's dialog feeds saveSelectedDevice, and
 * getSelectedDevice, checkSavedDeviceAvailability and findBluetoothDevice read the saved name
 * back. The saved name is the only state kept between calls, and devices are matched by exact
 * name, not address. The context must be an Activity wherever it is cast, as in permission
 * requests and JavaScript calls.
 */
package com.example.websocketprinter

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.util.UUID

class gestioneBlueTooth(private val context: Context, private val webView: WebView) {
    val stampanteSelezionata: Void? = null
    private val REQUEST_ENABLE_BT = 1
    private val REQUEST_PERMISSION_BLUETOOTH = 2
    /**
     * Passed to createRfcommSocketToServiceRecord on the first socket-creation attempt.
     */
    private val uuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * Null when the hardware has no Bluetooth adapter, so every use checks for null first or uses
     * a safe call.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    val discoveredDevices: List<BluetoothDevice> = ArrayList()
    /**
     * Shared by saveSelectedDevice and getSelectedDevice through the key "SelectedPrinterDevice".
     */
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("MyAppPreferences", Context.MODE_PRIVATE)
    private val printerUUID = ParcelUuid.fromString("000018f0-0000-1000-8000-00805f9b34fb")

    /**
     * Returns true only when the permissions are already granted. When it requests them, it
     * returns false at once, and the user's answer reaches the Activity's permission callback with
     * REQUEST_PERMISSION_BLUETOOTH.
     */
    fun checkPermissions(): Boolean {
        Log.e("MainActivity", "Check Permessi")
        // Android 12 and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Earlier versions need
        // ACCESS_FINE_LOCATION instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            ) {
                // Permission granted
                return true
            } else {
                Log.e("MainActivity", "Check Permessi 2")

                // Permission not granted, request it
                ActivityCompat.requestPermissions(
                    context as Activity, arrayOf(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                    ),
                    REQUEST_PERMISSION_BLUETOOTH
                )
                return false
            }
        }else{
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Log.e("MainActivity", "Check Permessi 3")

                ActivityCompat.requestPermissions(
                    context as Activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    REQUEST_PERMISSION_BLUETOOTH
                )
                return false
            }

            return true
        }


    }
    /**
     * The dialog is built on the class's own context, not on the context parameter.
     */
    fun selectDevice(context: Context, tipo: String) {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
            var deviceArray: Array<String?>

            // Controllo se ci sono dispositivi abbinati
            val pairedDevices = bluetoothAdapter.bondedDevices
            // Only a null set takes the fallback text. An empty bonded set gives an empty list.
            if (pairedDevices != null) {
                deviceArray = pairedDevices.map { it.name }.toTypedArray()
            } else {
                deviceArray = arrayOf("Nessun dispositivo trovato")
            }

            val builder = AlertDialog.Builder(this.context)
            builder.setTitle("Seleziona un dispositivo")
            // `which` is the index of the tapped item, so it reads the name back from the same
            // array that the dialog shows.
            builder.setItems(deviceArray) { _, which ->
                val selectedDeviceName = deviceArray[which]!!
                saveSelectedDevice(selectedDeviceName, tipo)
                Toast.makeText(this.context, "Dispositivo selezionato: $selectedDeviceName", Toast.LENGTH_SHORT).show()
            }
            builder.show()
        } else {
            Toast.makeText(this.context, "Bluetooth non disponibile o disabilitato", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only tipo "stampante" is saved and sent to the page. Any other tipo value does nothing.
     */
    private fun saveSelectedDevice(deviceName: String, tipo: String) {
        val editor = sharedPreferences.edit()
        if (tipo == "stampante") {
            editor.putString("SelectedPrinterDevice", deviceName)
            // The device name is passed as a quoted JavaScript string literal
            executeJavascript("FunzioniTutte.aggiornaNomeStampanteBTAndroid(${JSONObject.quote(deviceName)})") { result ->
                Log.e("MainActivity", "aggiornaNomeStampanteBTAndroid: $result")
            }
            // apply writes the preference in the background. The JavaScript call was only queued
            // on the UI thread, so its order against this write is not fixed.
            editor.apply()
        }
    }

    /**
     * The callback gets the result as the WebView returns it, a JSON-encoded string, and it runs
     * on the UI thread.
     */
    fun executeJavascript(javascriptCode: String, callback: (String?) -> Unit) {
        val activity = context as Activity
        // WebView methods must be called on the UI thread, so evaluation is posted there even when
        // the caller is on another thread.
        activity.runOnUiThread {
            webView.evaluateJavascript(javascriptCode) { result ->
                callback(result)
            }
        }
    }

    /**
     * Returns null for any tipo other than "stampante", or when no name has been saved yet.
     */
    fun getSelectedDevice(tipo: String): String? {
        if (tipo == "stampante")
            return sharedPreferences.getString("SelectedPrinterDevice", null)
        return null
    }

    /**
     * A saved name counts as available only if a bonded device has exactly that name. A null
     * adapter also gives false.
     */
    fun checkSavedDeviceAvailability(tipo: String): Boolean {
        Log.e("MainActivity", "Check Saved Device Availability")
        val selectedDeviceName = getSelectedDevice(tipo)
        if (selectedDeviceName != null) {
            val pairedDevices = bluetoothAdapter?.bondedDevices
            pairedDevices?.forEach { device ->
                if (device.name == selectedDeviceName) {
                    Log.e("MainActivity", "Device disponibile " + selectedDeviceName)

                    // The forEach lambda is inline, so this return leaves
                    // checkSavedDeviceAvailability itself, not just one pass of the loop.
                    return true
                }
            }
            Log.e("MainActivity", "Device non disponibile")

            return false
        } else {
            // Nessun dispositivo salvato
            Toast.makeText(context, "Nessun dispositivo salvato.", Toast.LENGTH_SHORT).show()
            return false
        }
    }

    /**
     * Choosing "Sì" reopens the selection dialog with the same tipo. "No" only dismisses the
     * dialog.
     */
    fun notifyDeviceUnavailable(deviceName: String, tipo: String) {
        val builder = AlertDialog.Builder(context, R.style.CustomAlertDialogTheme)
        builder.setTitle("Dispositivo non disponibile")
        builder.setMessage("Il dispositivo salvato \"$deviceName\" non è disponibile. Vuoi selezionare un nuovo dispositivo?")
        builder.setPositiveButton("Sì") { _, _ ->
            // Chiama la funzione per selezionare un nuovo dispositivo
            selectDevice(context, tipo)
        }
        builder.setNegativeButton("No", null)
        builder.show()
    }

    /**
     * Returns a socket that is not yet connected, so the caller must connect and close it. Returns
     * null when BLUETOOTH_CONNECT is missing (Android 12 and later) or both creation paths fail.
     */
    fun createBluetoothSocket(device: BluetoothDevice): BluetoothSocket? {
        var socket: BluetoothSocket? = null

        // Verifica se l'app ha i permessi necessari
        if (context.lacksBluetoothConnectPermission()) {
            Log.e("MainActivity", "Permesso per connettersi a dispositivi Bluetooth non concesso.")
            return null // Permesso non concesso, ritorna null
        }

        // A SecurityException ends the attempt with a null socket. Any other exception falls
        // through to the reflection path.
        try {
            // Prova a creare il socket RFCOMM
            socket = device.createRfcommSocketToServiceRecord(uuid)
        } catch (e: SecurityException) {
            Log.e("MainActivity", "Errore di sicurezza durante la creazione del socket RFCOMM: ${e.message}")
        } catch (e: Exception) {
            Log.e("MainActivity", "Errore durante la creazione del socket RFCOMM: ${e.message}")
            try {
                // Tentativo di utilizzare la reflection per creare il socket
                val m = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                socket = m.invoke(device, 1) as BluetoothSocket
            } catch (ex: Exception) {
                Log.e("MainActivity", "Errore durante la creazione del socket RFCOMM con reflection: ${ex.message}")
            }
        }

        return socket
    }
    /**
     * Returns the first bonded device with this exact name. Returns null on missing permission
     * (Android 12 and later), no adapter, or no match.
     */
    fun findBluetoothDevice(name: String): BluetoothDevice? {
        // This uses the same permission gate as createBluetoothSocket, so on Android 12 and later
        // both return null while BLUETOOTH_CONNECT is missing.
        if (context.lacksBluetoothConnectPermission()) {
            Log.e("MainActivity", "Permesso per connettersi a dispositivi Bluetooth non concesso.")
            return null // Permesso non concesso, ritorna null
        }

        val pairedDevices = bluetoothAdapter?.bondedDevices
        pairedDevices?.forEach { device ->
            if (device.name == name) {
                return device
            }
        }
        return null
    }
}

/**
 * True when BLUETOOTH_CONNECT is missing. Only Android 12 (API 31, S) and later have that permission,
 * so earlier versions never lack it.
 */
fun Context.lacksBluetoothConnectPermission(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
