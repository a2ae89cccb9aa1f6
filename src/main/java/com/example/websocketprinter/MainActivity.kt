/*
 * Runs a WebSocket server on port 8789 and sends each incoming message to a Compose-observed list
 * and to a USB printer. It then opens WebViewActivity and takes the user through Bluetooth
 * permissions and enabling. onCreate sets things up in a fixed order: the UI, the USB permission
 * receiver, the server start (with a restart path on failure), the web activity, and finally the
 * Bluetooth chain. The top-level printMessage extension is the single print path: it finds the
 * printer, asks for USB access through a broadcast that usbReceiver logs, prints, and disconnects.
 * onDestroy removes the receiver and stops the server.
 */
package com.example.websocketprinter

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.core.content.ContextCompat
import com.example.websocketprinter.ui.theme.WebSocketPrinterTheme
import com.khairo.escposprinter.EscPosPrinter
import java.io.IOException
import java.net.ServerSocket

class MainActivity : ComponentActivity() {

    companion object {
        /**
         * The PendingIntent in printMessage and the IntentFilter in onCreate both use this action
         * string, so the USB permission result is delivered back to usbReceiver.
         */
        const val ACTION_USB_PERMISSION = "com.example.websocketprinter.USB_PERMISSION"
    }

    /**
     * Stays null until startWebSocketServer assigns an instance; each start or restart replaces
     * it, and onDestroy stops it.
     */
    private var webSocketServer: SimpleWebSocketServer? = null

    /**
     * A snapshot state list: adding a message from the server callback makes Greeting recompose
     * with the new line.
     */
    private val messages = mutableStateListOf<String>()

    /**
     * Null on devices without Bluetooth, in which case both Bluetooth helpers return early.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    /**
     * Launchers are registered as fields because they must be registered before the activity is
     * started. The callback ignores which permissions were granted and always moves on to the
     * enable prompt.
     */
    private val requestBtPerms =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            askEnableBluetoothIfNeeded()
        }

    private val enableBtLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The result is only logged; nothing asks again if the user declines.
            Log.d("MainActivity", "Risposta richiesta abilitazione Bluetooth ricevuta.")
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Compose principale
        setContent {
            WebSocketPrinterTheme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    Column(
                        modifier = Modifier.padding(innerPadding),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Greeting(messages)
                    }
                }
            }
        }

        // USB permission receiver
        val filter = IntentFilter(ACTION_USB_PERMISSION)

        // RECEIVER_NOT_EXPORTED stops other apps from delivering broadcasts to this receiver; the
        // broadcast it expects comes from this app's own PendingIntent.
        registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)

        // Avvia (o riprova) server WebSocket
        val port = 8789
        // startWebSocketServer rethrows any start failure, which lands here. If an instance was
        // already assigned, its connections are closed and it is stopped and replaced through
        // restartWebSocketServer; otherwise only the error is logged.
        try {
            startWebSocketServer(port)
        } catch (e: Exception) {
            Log.d("MainActivity", "La porta $port è già in uso. Riavvio il server.")
            webSocketServer?.closeAllConnections()
            webSocketServer?.run { restartWebSocketServer(port) }
                ?: Log.e("MainActivity", "Server non inizializzato: ${e.message}")
        }

        Log.d("MainActivity", "Apro WebViewActivity.")
        val webIntent = Intent(this, WebViewActivity::class.java)
        // Launched after the server start attempt, so the server keeps running in this activity
        // while the web activity sits on top.
        startActivity(webIntent)

        // Assicura permessi/abilitazione Bluetooth
        ensureBtPermissionsThenEnable()
    }

    // ---- Bluetooth: permessi + abilitazione ----

    private fun ensureBtPermissionsThenEnable() {
        // On Android 12 (S) and later, BLUETOOTH_CONNECT and BLUETOOTH_SCAN are checked; on older
        // versions, ACCESS_FINE_LOCATION is checked instead. If everything is held, the enable
        // prompt is shown at once; otherwise the permission callback shows it.
        val adapter = bluetoothAdapter
        if (adapter == null) {
            Log.e("MainActivity", "Bluetooth non supportato su questo dispositivo.")
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val hasConnect = ContextCompat.checkSelfPermission(
                this, Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
            val hasScan = ContextCompat.checkSelfPermission(
                this, Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED

            if (hasConnect && hasScan) {
                askEnableBluetoothIfNeeded()
            } else {
                requestBtPerms.launch(arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN))
            }
        } else {
            val hasLoc = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            if (hasLoc) {
                askEnableBluetoothIfNeeded()
            } else {
                requestBtPerms.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
            }
        }
    }

    /**
     * Shows the system enable dialog only when the adapter exists and is off; an adapter that is
     * already on gets no prompt.
     */
    private fun askEnableBluetoothIfNeeded() {
        val adapter = bluetoothAdapter ?: return
        if (!adapter.isEnabled) {
            Log.e("MainActivity", "Bluetooth disabilitato. Richiesta di abilitazione.")
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            enableBtLauncher.launch(intent)
        }
    }

    /**
     * Probes by binding and then closing a ServerSocket; an IOException on bind is taken to mean
     * the port is taken.
     */
    private fun isPortInUse(port: Int): Boolean {
        return try {
            val serverSocket = ServerSocket(port)
            serverSocket.close()
            false
        } catch (_: IOException) {
            true
        }
    }

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Ignores any other action. A grant is logged only when the device extra is present,
            // while a denial is logged even when the device is null.
            if (ACTION_USB_PERMISSION != intent.action) return
            // Locks on the receiver object itself, so overlapping deliveries to this receiver run
            // one at a time.
            synchronized(this) {
                val dev = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    dev?.let {
                        Log.d("MainActivity", "Permesso USB concesso per $it")
                    }
                } else {
                    Log.d("MainActivity", "Permesso USB negato per il dispositivo $dev")
                }
            }
        }
    }

    private fun startWebSocketServer(port: Int) {
        try {
            // The callback both records the message for the UI and prints it, so every WebSocket
            // message leads to a print attempt.
            webSocketServer = SimpleWebSocketServer(port) { message ->
                messages.add(message)
                printMessage(message)
            }
            webSocketServer?.start()
        } catch (e: Exception) {
            Log.e("MainActivity", "Errore durante l'avvio del server WebSocket: ${e.message}")
            // Rethrown so the catch in onCreate can take the restart path.
            throw e
        }
    }

    /**
     * Does nothing when no instance exists. Otherwise it stops the old server before building a
     * new one on the same port, and it logs a second failure instead of rethrowing it.
     */
    private fun restartWebSocketServer(port: Int) {
        webSocketServer?.let { server ->
            try {
                server.stopServer()
                startWebSocketServer(port)
            } catch (e: Exception) {
                Log.e("MainActivity", "Errore durante il riavvio del server WebSocket: ${e.message}")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Guarded because unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            unregisterReceiver(usbReceiver)
        } catch (e: Exception) {
            Log.w("MainActivity", "Receiver USB già deregistrato: ${e.message}")
        }
        webSocketServer?.let { server ->
            try {
                server.stopServer()
            } catch (e: Exception) {
                Log.e("MainActivity", "Errore durante l'arresto del server WebSocket: ${e.message}")
            }
        }
    }
}

// ---- Stampa (USB) ----
// Shared by MainActivity (WebSocket messages) and WebAppInterface (the page's Android.printMessage).
fun Context.printMessage(message: String) {
    // Looks for the printer using the two hex ids given to getPrinter; a null result means no
    // match, and only an error is logged.
    val selector = UsbPrinterSelector(this)
    val device = selector.getPrinter(0x483, 0x811E)

    if (device != null) {
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later, and FLAG_ONE_SHOT
        // lets this broadcast fire once; the result reaches MainActivity's usbReceiver.
        val intent = PendingIntent.getBroadcast(
            this, 0, Intent(MainActivity.ACTION_USB_PERMISSION), PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        (getSystemService(Context.USB_SERVICE) as UsbManager).requestPermission(device.device, intent)
        val printer = EscPosPrinter(device, 203, 48f, 32)
        // The finally block disconnects even if printFormattedText throws, so the exception still
        // reaches the caller and the connection is still released; a failure while disconnecting
        // is swallowed.
        try {
            printer.printFormattedText(message)
        } finally {
            try {
                printer.disconnectPrinter()
            } catch (_: Exception) { /* no-op */ }
        }
    } else {
        Log.e("MainActivity", "Stampante non trovata.")
    }
}

/**
 * Draws one Text per stored message in insertion order; reading the list during composition is
 * what makes new messages trigger recomposition.
 */
@Composable
fun Greeting(messages: MutableList<String>, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        for(message in messages) {
            Text(
                text = message,
            )
        }
    }
}

/**
 * The preview only applies the theme and has no content.
 */
@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    WebSocketPrinterTheme {
    }

}
