/*
 * Exposes Bluetooth printer control to Dart through one method channel and two event channels.
 * onAttachedToEngine must run first: it builds the channels, the adapter, the application context
 * and the sender, and onMethodCall then routes each method name to a private handler that answers
 * its Result. Discovery runs through discoveryReceiver, which pushes unbonded devices to
 * deviceSink and start/stop codes to statusSink while Dart listens. A permission request parks its
 * Result in pendingResult until onRequestPermissionsResult answers it, so onAttachedToActivity
 * must have run before initPermissions asks for permissions.
 */
package bluetooth.printer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import app.tags.DefaultTagParams
import bluetooth.connection.BluetoothConnection
import bluetooth.reader.ConnectionReader
import device.DeviceMapper
import discovery.DiscoveryState
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.io.IOException
import label.print.BitmapUtils
import printer.sender.PrinterSender

/** Flutter plugin para controlar a impressora CPCL SEWOO via Classic Bluetooth */
class BluetoothPrinterPlugin : FlutterPlugin, MethodCallHandler, PluginRegistry.RequestPermissionsResultListener,
    ActivityAware {
    private lateinit var methodChannel: MethodChannel
    private lateinit var deviceChannel: EventChannel
    /**
     * Set by onListen and cleared by onCancel; while null, every event sent through the safe call
     * is dropped.
     */
    private var deviceSink: EventChannel.EventSink? = null
    private lateinit var statusChannel: EventChannel
    private var statusSink: EventChannel.EventSink? = null
    /**
     * Created in onAttachedToEngine; while it is null, defaultPrint skips printing but still
     * reports success.
     */
    private var printSender: PrinterSender? = null
    private lateinit var context: Context
    private lateinit var bluetoothAdapter: BluetoothAdapter
    /**
     * Replaced on every connect, after any connection that still reports connected has been
     * closed.
     */
    private var connection: BluetoothConnection? = null
    /**
     * At most one reader thread is kept, because startConnectionThread stops the previous one
     * first.
     */
    private var connectionThread: Thread? = null
    /**
     * Lateinit and set only by onAttachedToActivity; initPermissions reads it only when
     * permissions are missing.
     */
    private lateinit var pluginActivity: Activity
    /**
     * Holds the initPermissions Result while the system dialog is open; onRequestPermissionsResult
     * answers it.
     */
    private var pendingResult: Result? = null
    /**
     * Lets stopDiscovery skip unregistering a receiver that was never registered, which Android
     * rejects with an exception.
     */
    private var receiverRegistered = false
    /**
     * Sent with the request and compared in onRequestPermissionsResult to recognise this plugin's
     * own request.
     */
    private val permissionRequestCode = 1

    private companion object {

        /**
         * These names must match the channel names used on the Dart side, or calls and events
         * never arrive.
         */
        private const val CHANNEL = "com.spcl_printer/sewoo_cpcl_printer"
        private const val DEVICE_CHANNEL = "com.spcl_printer/devices"
        private const val STATUS_CHANNEL = "com.spcl_printer/discovery_status"

    }


    /**
     * The argument must be a String address; only IOException is turned into an error result, so
     * other exceptions, such as a failed cast, propagate.
     */
    private fun connect(call: MethodCall, result: Result) {
        val address = call.arguments as String
        try {
            if (connection != null && connection!!.isConnected) {
                connection!!.close()
            }
            val device = bluetoothAdapter.getRemoteDevice(address)
            connection = BluetoothConnection.create()
            connection?.setSecure(true)
            connection?.setDevice(device)
            startConnectionThread()
            // Success is decided from isConnected read right after the reader thread is started.
            if (connection != null && connection!!.isConnected) {
                result.success(true)
            } else {
                result.error("failed", "could not connect to device $address", null)
            }
        } catch (e: IOException) {
            result.error("failed", "could not connect to device $address", e.toString())
        }
    }

    /**
     * The Dart argument map is handed to DefaultTagParams as is; any exception while building or
     * printing becomes an error result carrying its text.
     */
    private fun defaultPrint(call: MethodCall, result: Result) {
        try {
            val args = call.arguments as HashMap<String, Any?>
            val tagParams = DefaultTagParams(args)
            printSender?.print(context, tagParams, 0)
            result.success(null)
        } catch (e: Exception) {
            result.error("failed", e.toString(), null)
        }
    }

    /**
     * Succeeds only when a connection object exists and reports not connected afterwards; if
     * connect was never called, connection is null and the error branch answers.
     */
    private fun disconnect(result: Result) {
        try {
            connection?.close()
            stopConnectionThread()
            if (connection != null && !connection!!.isConnected) {
                result.success(true)
            } else {
                result.error("failed", "The connection could not be broken", null)
            }
        } catch (e: IOException) {
            result.error("failed", "The connection could not be broken.", e.toString())
        }
    }

    private fun getPlatformVersion(result: Result) {
        result.success("Android ${Build.VERSION.RELEASE}")
    }

    /**
     * Answers true at once when permissions are held; otherwise the answer arrives later through
     * onRequestPermissionsResult.
     */
    private fun initPermissions(result: Result) {
        if (BitmapUtils.hasBluetoothPermissions(context)) {
            result.success(true)
        } else {
            pendingResult = result
            ActivityCompat.requestPermissions(
                pluginActivity,
                BitmapUtils.getRequiredPermissions().toTypedArray(),
                permissionRequestCode
            )
        }
    }

    private fun isConnected(result: Result) {
        try {
            // Sends null rather than false when no connection has been created.
            result.success(connection?.isConnected)
        } catch (e: Exception) {
            result.error("failed", e.toString(), null)
        }
    }

    private fun isDiscovering(result: Result) {
        result.success(bluetoothAdapter.isDiscovering)
    }

    /**
     * Only unbonded devices are streamed; for example, a found device whose address matches an
     * entry in bondedDevices is skipped, since paired devices come from getPairedDevices.
     */
    private fun notifyDeviceFound(device: BluetoothDevice?) {
        device ?: return // Saiu da função se parâmetro nulo

        val alreadyBonded = bluetoothAdapter
            .bondedDevices
            .find { it.address == device.address } != null
        if (alreadyBonded) return

        deviceSink?.success(
            DeviceMapper.map(device)
        )
    }

    private fun notifyDiscoveryState(state: DiscoveryState) {
        statusSink?.success(state.toCode())
    }

    /**
     * Maps the three discovery broadcasts to events: started and finished become status codes, and
     * found devices go to the device stream.
     */
    private val discoveryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    notifyDiscoveryState(DiscoveryState.START)
                }

                BluetoothDevice.ACTION_FOUND -> {
                    val device =
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    notifyDeviceFound(device)
                }

                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    notifyDiscoveryState(DiscoveryState.STOP)
                }
            }
        }
    }


    /**
     * Each call gives a fresh ConnectionReader on a new thread.
     */
    private fun startConnectionThread() {
        stopConnectionThread()

        val connectionReader = ConnectionReader()
        connectionThread = Thread(connectionReader)
        connectionThread?.start()
    }

    private fun startDiscovery(result: Result) {
        // Returns false when the adapter cannot begin discovery; in that case no receiver is
        // registered and Dart gets false.
        val started = bluetoothAdapter.startDiscovery()
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_FOUND)
        }
        // The receiver is registered only when discovery actually started; stopDiscovery
        // unregisters it only while it is registered.
        if (started) {
            context.registerReceiver(discoveryReceiver, filter)
            receiverRegistered = true
        }
        result.success(started)
    }

    /**
     * interrupt only signals the thread; a thread that has already ended keeps its reference until
     * the next start replaces it.
     */
    private fun stopConnectionThread() {
        if (connectionThread != null && connectionThread!!.isAlive) {
            connectionThread!!.interrupt()
            connectionThread = null
        }
    }

    private fun stopDiscovery(result: Result) {
        val cancelled = bluetoothAdapter.cancelDiscovery()
        // If cancelDiscovery returns false, the receiver stays registered and the flag stays true.
        if (cancelled && receiverRegistered) {
            context.unregisterReceiver(discoveryReceiver)
            receiverRegistered = false
        }
        // The STOP code is sent whether or not cancelling succeeded, so listeners always see a
        // stop after this call.
        notifyDiscoveryState(DiscoveryState.STOP)
        result.success(cancelled)
    }

    fun getPairedDevices(result: Result) {
        val pairedDevices = bluetoothAdapter.bondedDevices

        // Each bonded device is mapped into one map in the accumulator; an empty bonded set yields
        // an empty list.
        val deviceList = pairedDevices.fold(mutableListOf<HashMap<String, Any>>()) { acc, device ->
            acc.add(DeviceMapper.map(device))
            acc
        }

        result.success(deviceList.toList())
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        pluginActivity = binding.activity
        // Lets this plugin receive the permission dialog result for requests made in
        // initPermissions.
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel = MethodChannel(binding.binaryMessenger, CHANNEL)
        deviceChannel = EventChannel(binding.binaryMessenger, DEVICE_CHANNEL)
        statusChannel = EventChannel(binding.binaryMessenger, STATUS_CHANNEL)
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        methodChannel.setMethodCallHandler(this)
        // Application context is used so receiver registration is not tied to one activity.
        context = binding.applicationContext
        printSender = PrinterSender()

        deviceChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onCancel(args: Any?) {
                deviceSink = null
            }

            override fun onListen(args: Any?, events: EventChannel.EventSink?) {
                deviceSink = events
            }
        })

        statusChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onCancel(args: Any?) {
                statusSink = null
            }

            override fun onListen(args: Any?, events: EventChannel.EventSink?) {
                statusSink = events
            }
        })
    }

    /**
     * Nothing is released here; pluginActivity keeps the last attached activity.
     */
    override fun onDetachedFromActivity() {
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the method handler is detached; stream handlers and any registered discovery
        // receiver are left as they are.
        methodChannel.setMethodCallHandler(null)
    }

    /**
     * Unknown method names get notImplemented so the Dart side receives a MissingPluginException.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPlatformVersion" -> getPlatformVersion(result)
            "connect" -> connect(call, result)
            "defaultPrint" -> defaultPrint(call, result)
            "disconnect" -> disconnect(result)
            "isConnected" -> isConnected(result)
            "initPermissions" -> initPermissions(result)
            "startDiscovery" -> startDiscovery(result)
            "stopDiscovery" -> stopDiscovery(result)
            "isDiscovering" -> isDiscovering(result)
            "getPairedDevices" -> getPairedDevices(result)
            else -> result.notImplemented()
        }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Reattaching after a configuration change stores the new activity and registers the
        // listener again.
        onAttachedToActivity(binding)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        // Returning false for other codes leaves those results to other listeners.
        if (requestCode != permissionRequestCode) return false
        // An empty grantResults array, as when the dialog is dismissed, yields false; with two
        // permissions, one denied also yields false.
        val granted = grantResults.isNotEmpty() && grantResults.all { p -> p == PackageManager.PERMISSION_GRANTED }
        pendingResult?.success(granted)
        return true
    }
}
