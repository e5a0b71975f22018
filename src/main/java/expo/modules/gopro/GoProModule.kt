/*
 * Bridges a JavaScript app to a GoPro camera, using Bluetooth LE for control commands and the
 * camera's Wi-Fi network for HTTP photo download and a UDP preview stream. Each async JS function
 * launches on an IO coroutine scope. BLE work turns the binder-thread GATT callbacks into
 * CompletableDeferred results held in per-UUID maps; writeCommand and readCharacteristic register
 * an entry there before starting an operation and await it with a timeout. Mutable fields such as
 * gatt, goproNetwork, keepAliveJob and the preview objects hold the state shared by JS calls,
 * callbacks and coroutines. Commands need gatt set by a connect, and downloads and preview need
 * goproNetwork set by a bound camera network. Keep-alive pings start only after subscriptions
 * finish.
 */
package expo.modules.gopro

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.media.ImageReader
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelUuid
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.media3.exoplayer.ExoPlayer
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Expo native module that talks to a GoPro camera over BLE and HTTP.
 *
 * Threading model:
 *  - BLE callbacks land on the binder thread.
 *  - Async work runs on a [CoroutineScope] dispatching on IO.
 *  - Promise completion happens via the scope too.
 */
class GoProModule : Module() {

    // ─────────────────────────────────────────────────────────
    //  State
    // ─────────────────────────────────────────────────────────

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * The live GATT client, or null when there is no connection. Every BLE-backed JS function
     * checks it and rejects with NOT_CONNECTED when it is null, and the keep-alive loop exits as
     * soon as it reads null here.
     */
    internal var gatt: BluetoothGatt? = null
    internal var connectedDevice: BluetoothDevice? = null
    internal var ssid: String? = null
    internal var password: String? = null

    /**
     * Set in the network callback's onAvailable and cleared by onLost, but only for the same
     * network, and by unbindCameraNetwork. downloadLatestPhoto and startVideoPreview reject with
     * NO_GOPRO_WIFI while it is null.
     */
    internal var goproNetwork: Network? = null
    /** The standing request for the camera network, released before a new one and on unbind. */
    internal var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * At most one keep-alive loop runs at a time, because startKeepAlive cancels the job stored
     * here before it launches a new one.
     */
    private var keepAliveJob: Job? = null

    // Live video preview state.
    private var videoImageReader: ImageReader? = null
    /**
     * The handler and its thread run the ImageReader callbacks, so JPEG encoding stays off the
     * main looper that ExoPlayer uses. stopVideoPreviewInternal quits the thread and clears both
     * fields.
     */
    private var videoHandler: Handler? = null
    private var videoHandlerThread: HandlerThread? = null
    /**
     * Only created, released and cleared inside posts to the main looper, so it is never touched
     * from the IO threads.
     */
    private var videoPlayer: ExoPlayer? = null
    /**
     * Time of the last emitted frame, used to throttle onFrame. It is not reset between preview
     * sessions. With a 500 ms interval, frames arriving at 1000, 1300 and 1500 ms emit at 1000 and
     * 1500 only.
     */
    private val lastFrameEmitMs = AtomicLong(0L)

    private val pendingChars = ConcurrentHashMap<UUID, Boolean>()

    /** Pending characteristic reads, keyed by characteristic UUID. */
    private val readCompletions = ConcurrentHashMap<UUID, CompletableDeferred<ByteArray?>>()

    /** Pending descriptor writes (CCCD enable), keyed by descriptor UUID. */
    internal val descriptorWriteCompletions = ConcurrentHashMap<UUID, CompletableDeferred<Boolean>>()

    /** Characteristic write completions keyed by UUID. */
    private val characteristicWriteCompletions = ConcurrentHashMap<UUID, CompletableDeferred<Boolean>>()

    // ─────────────────────────────────────────────────────────
    //  Definition
    // ─────────────────────────────────────────────────────────

    override fun definition() = ModuleDefinition {
        // The module name the JS side uses to look up this native module.
        Name("ExpoGoPro")

        // Each sendEvent call must use one of these names. onShutter comes from a command-response
        // notification, onConnectionState from a GATT disconnect, onLog from emitLog, and onFrame
        // from the preview listener.
        Events("onShutter", "onConnectionState", "onLog", "onFrame")

        // Runs synchronously. It returns false when the Bluetooth service or adapter is missing or
        // the adapter is disabled, and it does not check runtime permissions.
        Function("isAvailable") {
            val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            mgr?.adapter?.isEnabled == true
        }

        // The launch returns at once, and connectForPromise is responsible for settling the
        // promise.
        AsyncFunction("connect") { promise: Promise ->
            scope.launch { connectForPromise(promise) }
        }

        // Runs on the calling thread rather than the scope. Keep-alive stops first so its loop
        // does not write to a closing client. disconnect() followed by close() releases the
        // client, and nulling gatt makes later commands reject. Wi-Fi binding and any running
        // preview are left alone.
        AsyncFunction("disconnect") { promise: Promise ->
            try {
                stopKeepAlive()
                gatt?.disconnect()
                gatt?.close()
                gatt = null
                connectedDevice = null
                promise.resolve(null)
            } catch (t: Throwable) {
                promise.reject("DISCONNECT_FAILED", t.message ?: "unknown", t)
            }
        }

        AsyncFunction("enableWifi") { promise: Promise ->
            scope.launch { enableWifi(promise) }
        }

        AsyncFunction("disableWifi") { promise: Promise ->
            scope.launch {
                // gatt is read into a local once, so a concurrent disconnect cannot null it
                // between the check and the write. With no connection the AP-off command is
                // skipped, but the network is still unbound. If the write throws, the unbind and
                // stopKeepAlive steps are skipped and the promise rejects.
                val g = gatt
                try {
                    if (g != null) writeCommand(g, CMD_WIFI_AP_OFF)
                    unbindCameraNetwork()
                    stopKeepAlive()
                    promise.resolve(null)
                } catch (t: Throwable) {
                    promise.reject("DISABLE_WIFI_FAILED", t.message ?: "unknown", t)
                }
            }
        }

        AsyncFunction("triggerShutter") { promise: Promise ->
            scope.launch {
                // The early return leaves the coroutine after rejecting, so no command is written.
                val g = gatt ?: run { promise.reject("NOT_CONNECTED", "Connect first.", null); return@launch }
                try {
                    // Step 1: put the camera into the photo group.
                    writeCommand(g, CMD_SET_GROUP_PHOTO)
                    // Brief pause so the mode switch settles before the shutter command.
                    delay(150)
                    // Step 2: press the shutter; no release is sent.
                    writeCommand(g, CMD_SHUTTER_START)
                    // Resolving only means both writes were acknowledged by the GATT write
                    // callback. An actual capture is reported separately through onShutter when
                    // the command-response notification arrives.
                    promise.resolve(null)
                } catch (t: Throwable) {
                    promise.reject("TRIGGER_FAILED", t.message ?: "unknown", t)
                }
            }
        }

        /** Sends the shutter-stop command. */
        AsyncFunction("stopShutter") { promise: Promise ->
            scope.launch {
                val g = gatt ?: run { promise.reject("NOT_CONNECTED", "Connect first.", null); return@launch }
                try {
                    writeCommand(g, CMD_SHUTTER_STOP)
                    promise.resolve(null)
                } catch (t: Throwable) {
                    promise.reject("SHUTTER_STOP_FAILED", t.message ?: "unknown", t)
                }
            }
        }

        /** Switch the camera to the photo group. */
        AsyncFunction("setPhotoMode") { promise: Promise ->
            scope.launch { setPhotoMode(promise) }
        }

        AsyncFunction("downloadLatestPhoto") { promise: Promise ->
            scope.launch {
                // The network is captured once, so the download keeps using it even if onLost
                // clears the field mid-transfer.
                val net = goproNetwork ?: run {
                    promise.reject("NO_GOPRO_WIFI", "WiFi not enabled — call enableWifi first.", null)
                    return@launch
                }
                try {
                    // Blocks on HTTP I/O, which is acceptable here because the scope dispatches on
                    // IO threads. width and height in the result are always 0, as set by
                    // downloadNewestPhoto.
                    val photo = downloadNewestPhoto(net)
                    promise.resolve(
                        mapOf(
                            "uri" to photo.uri,
                            "width" to photo.width,
                            "height" to photo.height,
                            "filename" to photo.filename,
                            "size" to photo.size,
                        )
                    )
                } catch (t: Throwable) {
                    promise.reject("DOWNLOAD_FAILED", t.message ?: "unknown", t)
                }
            }
        }

        // Always rejects. The name is only echoed back in the message.
        AsyncFunction("downloadPhoto") { name: String, promise: Promise ->
            promise.reject("NOT_SUPPORTED", "downloadPhoto($name) is not supported on Android", null)
        }

        /** Start the GoPro's MPEG-TS preview stream and begin frame extraction. */
        AsyncFunction("startVideoPreview") { promise: Promise ->
            scope.launch {
                // BLE is checked before Wi-Fi, so a caller with neither gets NOT_CONNECTED.
                if (gatt == null) { promise.reject("NOT_CONNECTED", "Connect first.", null); return@launch }
                if (goproNetwork == null) { promise.reject("NO_GOPRO_WIFI", "WiFi not enabled — call enableWifi first.", null); return@launch }
                try {
                    // Any throw leads to stopVideoPreviewInternal, which tears down whatever part
                    // of the pipeline was built: the reader, the handler thread, the process
                    // binding and the stream on the camera.
                    startVideoPreviewInternal()
                    promise.resolve(null)
                } catch (t: Throwable) {
                    stopVideoPreviewInternal()
                    promise.reject("VIDEO_PREVIEW_FAILED", t.message ?: "unknown", t)
                }
            }
        }

        AsyncFunction("stopVideoPreview") { promise: Promise ->
            scope.launch {
                try {
                    stopVideoPreviewInternal()
                    promise.resolve(null)
                } catch (t: Throwable) {
                    promise.reject("STOP_VIDEO_FAILED", t.message ?: "unknown", t)
                }
            }
        }

        // Always resolves with null, so no state is reported.
        AsyncFunction("getState") { promise: Promise ->
            promise.resolve(null)
        }
    }

    // ─────────────────────────────────────────────────────────
    //  Helpers — Context
    // ─────────────────────────────────────────────────────────

    private val context: Context
        get() = requireNotNull(appContext.reactContext) { "no react context" }

    /**
     * On Android 12 and later both the scan and connect runtime permissions are needed, and
     * earlier versions need fine location. Every listed permission must be granted for true.
     */
    internal fun hasBlePermissions(): Boolean {
        val required = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return required.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Reading the name can throw SecurityException when the connect permission is missing. This
     * returns null in that case, which the scan callback treats as a non-match.
     */
    internal fun safeName(device: BluetoothDevice): String? {
        return try { device.name } catch (_: SecurityException) { null }
    }

    // ─────────────────────────────────────────────────────────
    //  BLE Scan + Connect
    // ─────────────────────────────────────────────────────────

    internal suspend fun scanForGoPro(): BluetoothDevice? {
        // A hard cast, so a missing BluetoothManager throws. A null adapter or null LE scanner
        // makes the scan return null without starting anything.
        val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = mgr.adapter ?: return null
        val scanner = adapter.bluetoothLeScanner ?: return null

        val result = CompletableDeferred<BluetoothDevice?>()
        // The first result whose name starts with GoPro, ignoring case, completes the deferred.
        // Later matches call complete on an already-completed deferred, which has no effect.
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, scanResult: ScanResult) {
                val d = scanResult.device
                val name = safeName(d)
                if (name != null && name.startsWith("GoPro", ignoreCase = true)) {
                    result.complete(d)
                }
            }
        }
        // The OS filter limits results to advertisements carrying the control service UUID, and
        // the name check in the callback narrows them further.
        val filters = listOf(
            ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_CONTROL)).build()
        )
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        scanner.startScan(filters, settings, cb)
        // Waits up to 15 s and yields null if nothing matched. stopScan then runs in both the
        // found and timed-out cases.
        val device = withTimeoutOrNull(15_000) { result.await() }
        scanner.stopScan(cb)
        return device
    }

    /**
     * Opens a GATT client and waits on ready. ready completes true through
     * subscribeCharacteristics after service discovery, or false on a disconnect before that, and
     * the callbacks below feed the per-UUID completion maps that writeCommand and
     * readCharacteristic await.
     */
    internal suspend fun connectGatt(device: BluetoothDevice): Boolean {
        val ready = CompletableDeferred<Boolean>()
        // A client left by an earlier connect is released before the new one replaces it.
        gatt?.close()
        val client = device.connectGatt(
            context,
            /* autoConnect = */ false,
            object : BluetoothGattCallback() {
                // On connect, service discovery starts, which leads to onServicesDiscovered. A
                // disconnect completes ready with false only if setup is still pending, but the
                // onConnectionState event is sent for every disconnect, including one long after a
                // successful connect.
                override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                    emitLog("GATT state=$newState status=$status")
                    when (newState) {
                        BluetoothProfile.STATE_CONNECTED -> g.discoverServices()
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            if (!ready.isCompleted) ready.complete(false)
                            sendEvent("onConnectionState", mapOf("kind" to "unavailable", "reason" to "Disconnected"))
                        }
                    }
                }

                // Logs every discovered service and characteristic with its property bitmask. The
                // discovery status is logged but not checked before subscribing.
                override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                    emitLog("Services discovered status=$status")
                    for (svc in g.services) {
                        emitLog("svc ${svc.uuid}")
                        for (chr in svc.characteristics) {
                            emitLog("  chr ${chr.uuid} props=${chr.properties}")
                        }
                    }
                    // The callback thread is left at once. subscribeCharacteristics completes ready
                    // once every notifying characteristic is subscribed, one at a time; keep-alive
                    // starts right after.
                    scope.launch {
                        subscribeCharacteristics(g, ready)

                        emitLog("Connected to GoPro ✓ (subs wired)")
                        startKeepAlive()
                    }
                }

                override fun onCharacteristicChanged(
                    g: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic,
                    value: ByteArray,
                ) {
                    // Each byte becomes two lowercase hex digits joined by spaces, for example
                    // bytes 2, 1, 0 give "02 01 00". short is the first eight characters of the
                    // UUID string.
                    val hex = value.joinToString(" ") { "%02x".format(it) }
                    val short = characteristic.uuid.toString().substring(0, 8)
                    emitLog("notify $short: $hex")
                    // Only the camera's successful answer to the shutter command (length, command id
                    // 0x01, status 0) is reported as a shutter event, with an empty filename. Answers
                    // to other commands, such as the keep-alive ping, are only logged.
                    if (characteristic.uuid == CHR_COMMAND_RESPONSE && value.size >= 3 &&
                        value[1] == CMD_SHUTTER_START[1] && value[2] == 0.toByte()
                    ) {
                        // capturedAt is the phone's clock when the notification arrived, not a
                        // time reported by the camera.
                        sendEvent(
                            "onShutter",
                            mapOf("filename" to "", "capturedAt" to System.currentTimeMillis())
                        )
                    }
                }

                // Older callback variant; forwards to the value-based one.
                @Deprecated("for compat")
                override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                    // Older platform versions call this variant. It reads the value from the
                    // characteristic and reuses the value-based handler so both paths behave the
                    // same.
                    super.onCharacteristicChanged(g, characteristic)
                    characteristic.value?.let { onCharacteristicChanged(g, characteristic, it) }
                }

                override fun onCharacteristicRead(
                    g: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic,
                    value: ByteArray,
                    status: Int,
                ) {
                    // The entry is removed here, so a late or duplicate callback finds nothing. A
                    // failed status completes with null, which readCharacteristic treats as "no
                    // value" and retries.
                    val deferred = readCompletions.remove(characteristic.uuid)
                    deferred?.complete(if (status == BluetoothGatt.GATT_SUCCESS) value else null)
                }

                @Deprecated("for compat")
                override fun onCharacteristicRead(
                    g: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic,
                    status: Int,
                ) {
                    super.onCharacteristicRead(g, characteristic, status)
                    // Same completion rule as the newer variant, reading the value from the
                    // characteristic object.
                    val deferred = readCompletions.remove(characteristic.uuid)
                    deferred?.complete(if (status == BluetoothGatt.GATT_SUCCESS) characteristic.value else null)
                }

                override fun onDescriptorWrite(
                    g: BluetoothGatt,
                    descriptor: BluetoothGattDescriptor,
                    status: Int,
                ) {
                    // true only for GATT_SUCCESS. A callback with no registered waiter is ignored.
                    val deferred = descriptorWriteCompletions.remove(descriptor.uuid)
                    deferred?.complete(status == BluetoothGatt.GATT_SUCCESS)
                }

                override fun onCharacteristicWrite(
                    g: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic,
                    status: Int,
                ) {
                    // Completes the deferred that writeCommand registered for this UUID. Without
                    // this callback, writeCommand waits until its 1.5 s timeout and then throws.
                    val deferred = characteristicWriteCompletions.remove(characteristic.uuid)
                    deferred?.complete(status == BluetoothGatt.GATT_SUCCESS)
                }
            }
        )
        // gatt is published before awaiting, because startKeepAlive, launched from
        // onServicesDiscovered, reads this field and its loop would exit at once if it were still
        // null.
        gatt = client
        // Returns false if the link drops before setup finishes or if nothing completes ready
        // within 20 s. The failed client is then closed and cleared, so BLE functions reject with
        // NOT_CONNECTED.
        val ok = withTimeoutOrNull(20_000) { ready.await() } ?: false
        // The identity check clears the field only if it still holds this client, so a newer
        // client set by a later connect is not wiped out.
        if (!ok) { client.close(); if (gatt === client) gatt = null }
        return ok
    }

    /**
     * Find a characteristic by UUID across all discovered services.
     */
    private fun findCharacteristic(g: BluetoothGatt, chr: UUID): BluetoothGattCharacteristic? {
        // Returns the first match in discovery order. Before services are discovered the list is
        // empty and this returns null.
        for (svc in g.services) {
            svc.getCharacteristic(chr)?.let { return it }
        }
        return null
    }

    /**
     * Turns on local notification delivery and writes the CCC descriptor without waiting for
     * onDescriptorWrite. If the characteristic has no such descriptor, only the local flag is set.
     */
    private fun subscribeAnywhere(g: BluetoothGatt, chr: UUID) {
        val c = findCharacteristic(g, chr)
        if (c == null) {
            emitLog("subscribe: chr $chr not found on any service")
            return
        }
        g.setCharacteristicNotification(c, true)
        c.getDescriptor(CCC_DESCRIPTOR)?.apply {
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            g.writeDescriptor(this)
        }
    }

    // ─────────────────────────────────────────────────────────
    //  BLE Write / Read
    // ─────────────────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    internal suspend fun writeCommand(g: BluetoothGatt, bytes: ByteArray) {
        // Throws when the command characteristic is absent, for example before service discovery
        // has filled the service list.
        val c = findCharacteristic(g, CHR_COMMAND)
            ?: throw IllegalStateException("Command char $CHR_COMMAND not exposed by camera")
        val deferred = CompletableDeferred<Boolean>()
        // The deferred is registered before writeCharacteristic because the completion callback
        // arrives on the binder thread and may beat this coroutine. Entries are keyed by UUID, so
        // only one write per characteristic is tracked at a time, and a later registration
        // replaces this one. Each write removes only its own entry, never a later write's.
        characteristicWriteCompletions[c.uuid] = deferred
        c.value = bytes
        // The default write type asks for an acknowledged write, which is what triggers
        // onCharacteristicWrite and completes the deferred.
        c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        val started = g.writeCharacteristic(c)
        // The two-argument remove deletes the entry only while it still maps to this deferred. The
        // retry reuses the characteristic, which still holds the same bytes. The worst case is 500
        // ms of backoff plus a 1.5 s wait, about 2 s.
        if (!started) {
            // Stack-level rejection — retry once after backoff.
            characteristicWriteCompletions.remove(c.uuid, deferred)
            delay(500L)
            val retry = CompletableDeferred<Boolean>()
            characteristicWriteCompletions[c.uuid] = retry
            // Short-circuit evaluation: if the second start is also refused, there is no wait at
            // all.
            val retried = g.writeCharacteristic(c) && withTimeoutOrNull(1_500) { retry.await() } == true
            characteristicWriteCompletions.remove(c.uuid, retry)
            if (!retried) throw IllegalStateException("Camera did not take the command (GATT busy or write failed)")
            return
        }
        // A write callback that reports failure, or none within 1.5 s, fails the command.
        val written = withTimeoutOrNull(1_500) { deferred.await() } == true
        characteristicWriteCompletions.remove(c.uuid, deferred)
        if (!written) throw IllegalStateException("Camera did not take the command (write failed or timed out)")
    }

    @SuppressLint("MissingPermission")
    internal suspend fun readCharacteristic(g: BluetoothGatt, @Suppress("UNUSED_PARAMETER") svc: UUID, chr: UUID): String? {
        // The svc argument is ignored, and every service is searched. A missing characteristic
        // returns null without any attempt.
        val c = findCharacteristic(g, chr) ?: return null
        // Up to 3 attempts with growing backoff: the stack may reject the
        // read outright or deliver no value.
        for (attempt in 1..3) {
            val deferred = CompletableDeferred<ByteArray?>()
            // The deferred is registered before the read starts, because the callback may arrive
            // on the binder thread before this coroutine resumes.
            readCompletions[chr] = deferred
            val started = g.readCharacteristic(c)
            if (!started) {
                emitLog("read $chr rejected (GATT busy) attempt $attempt")
                readCompletions.remove(chr)
                delay(700L * attempt)
                continue
            }
            val bytes = withTimeoutOrNull(3_000) { deferred.await() }
            readCompletions.remove(chr)
            if (bytes != null && bytes.isNotEmpty()) {
                // Decodes the bytes as UTF-8, trims whitespace, then drops trailing NUL
                // characters, so "abc" followed by two NULs becomes "abc".
                return String(bytes, Charsets.UTF_8).trim().trimEnd('\u0000')
            }
            emitLog("read $chr attempt $attempt produced no value")
            delay(500L * attempt)
        }
        return null
    }

    // ─────────────────────────────────────────────────────────
    //  WiFi network binding
    // ─────────────────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    internal fun bindToCameraNetwork(ssid: String, password: String) {
        // Below Android 10 this only logs and returns. goproNetwork stays null, so downloads and
        // preview reject with NO_GOPRO_WIFI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // API 29+ required.
            emitLog("Android < 10 not supported for WiFi binding")
            return
        }
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The specifier asks for the exact SSID with a WPA2 passphrase.
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .build()
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(specifier)
            .build()

        // Unregistering the earlier callback first releases its request, so only one
        // camera-network request stands at a time.
        networkCallback?.let(cm::unregisterNetworkCallback)
        // requestNetwork does not make the camera network the default, so traffic must go through
        // network.openConnection or a process binding, which is how the HTTP helpers and the
        // preview reach it.
        cm.requestNetwork(req, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                goproNetwork = network
                emitLog("Bound to GoPro WiFi network ✓")
            }
            // Clears the field only if the lost network is the stored one, then schedules
            // rebindAfterDelay with the same credentials.
            override fun onLost(network: Network) {
                if (goproNetwork == network) goproNetwork = null
                emitLog("Lost GoPro WiFi network — attempting rebind")
                scope.launch { rebindAfterDelay(ssid, password) }
            }
        }.also { networkCallback = it })
    }

    /**
     * The field is cleared before unregistering, so callers arriving in between already see no
     * network and reject.
     */
    internal fun unbindCameraNetwork() {
        goproNetwork = null
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        networkCallback?.let(cm::unregisterNetworkCallback)
        networkCallback = null
    }

    // ─────────────────────────────────────────────────────────
    //  Keep-alive
    // ─────────────────────────────────────────────────────────

    internal fun startKeepAlive() {
        // stopKeepAlive runs first, so a second start replaces the running loop rather than adding
        // another.
        stopKeepAlive()
        keepAliveJob = scope.launch {
            // A failed ping is logged and the loop keeps going. It ends only when gatt becomes
            // null or the job is cancelled, and the delay serves as the cancellation point. The
            // period is 3 s plus the write time, up to about 2 s on a retried write.
            while (true) {
                try {
                    val g = gatt ?: break
                    writeCommand(g, CMD_KEEP_ALIVE)
                } catch (t: Throwable) {
                    Log.w(TAG, "keep-alive ping failed", t)
                }
                delay(3_000)
            }
        }
        emitLog("Keep-alive started (3s interval)")
    }

    internal fun stopKeepAlive() {
        keepAliveJob?.cancel()
        keepAliveJob = null
    }

    // ─────────────────────────────────────────────────────────
    //  Live video preview
    // ─────────────────────────────────────────────────────────

    /**
     * One-shot HTTP GET routed through [net]. Drains the body and
     * returns the status code.
     */
    private fun httpGetOnGoproNet(net: Network, urlStr: String): Int {
        // Opening through net routes the request over the camera network whatever the default
        // network is.
        val conn = net.openConnection(URL(urlStr)) as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 10_000
        conn.requestMethod = "GET"
        return try {
            // For status codes of 400 and above, HttpURLConnection's inputStream throws, so
            // callers see those failures as exceptions rather than as a returned code.
            val code = conn.responseCode
            // Drain once.
            conn.inputStream.use { it.readBytes() }
            code
        } finally {
            conn.disconnect()
        }
    }

    @SuppressLint("MissingPermission")
    internal fun startVideoPreviewInternal() {
        emitLog("startVideoPreviewInternal called")

        // Clean any prior pipeline first (idempotent).
        stopVideoPreviewInternal()

        // Require the GoPro's own network.
        val net = goproNetwork ?: throw IllegalStateException("GoPro WiFi not bound; enable WiFi first")

        // Bind the whole process to the GoPro network before the HTTP calls.
        // The binding is cleared again in stopVideoPreviewInternal.
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Binding the whole process also covers sockets that are not opened through net. A
            // failure is only logged, and setup continues.
            cm.bindProcessToNetwork(net)
            emitLog("process bound to GoPro network (pre-HTTP)")
        } catch (t: Throwable) {
            emitLog("bindProcessToNetwork failed: ${t.message?.take(60)}")
        }

        // ── Tell the camera to start streaming over UDP 8554 ──────
        // Up to 3 attempts with 2s backoff; each attempt tries the current
        // (`stream/start`) and then the legacy (`gpStream&c1=restart`) endpoint.
        var httpOk = false
        // Worst case, each attempt makes two GETs, each allowed 5 s to connect and 10 s to read,
        // plus two 2 s sleeps between attempts.
        for (attempt in 1..3) {
            emitLog("GET /gopro/camera/stream/start (attempt $attempt)")
            try {
                val code = httpGetOnGoproNet(net, "$GOPRO_HTTP/gopro/camera/stream/start")
                emitLog("stream/start HTTP $code")
                httpOk = code in 200..299
            } catch (t: Throwable) {
                emitLog("stream/start attempt $attempt threw: ${t.message?.take(80)}")
            }
            if (httpOk) break

            try {
                val code = httpGetOnGoproNet(
                    net,
                    "$GOPRO_HTTP/gp/gpControl/execute?p1=gpStream&a1=proto_v2&c1=restart"
                )
                emitLog("legacy stream/start HTTP $code")
                if (code in 200..299) { httpOk = true; break }
            } catch (t: Throwable) {
                emitLog("legacy stream/start attempt $attempt threw: ${t.message?.take(80)}")
            }

            if (!httpOk && attempt < 3) {
                emitLog("waiting 2s before retry…")
                Thread.sleep(2_000)
            }
        }
        // A failed start request is only logged. The pipeline is still built, and the JS promise
        // still resolves.
        if (!httpOk) {
            emitLog("WARNING: preview-start failed after 3 attempts")
        } else {
            emitLog("Camera preview stream started ✓")
        }

        // ── Set up ImageReader so ExoPlayer has a Surface to decode into ──
        // The reader's size fixes the dimensions of every JPEG sent through onFrame. It keeps up
        // to 3 images so acquireLatestImage can drop stale ones.
        val ir = ImageReader.newInstance(VIDEO_WIDTH, VIDEO_HEIGHT, ImageFormat.YUV_420_888, 3)
        videoImageReader = ir

        // A dedicated looper thread receives the image callbacks, so encoding does not block the
        // main looper or the player.
        val thread = HandlerThread("GoProFrameGrabber").apply { start() }
        val handler = Handler(thread.looper)
        videoHandlerThread = thread
        videoHandler = handler

        val frameCount = AtomicInteger(0)
        // acquireLatestImage skips older queued images. The finally block closes every acquired
        // image, including throttled ones, because the reader holds at most three and stops
        // delivering once all of them are acquired.
        ir.setOnImageAvailableListener({ reader ->
            try {
                val image = reader.acquireLatestImage() ?: return@setOnImageAvailableListener
                try {
                    val now = System.currentTimeMillis()
                    // Frames arriving sooner than FRAME_INTERVAL_MS after the last emitted one are
                    // dropped before the costly JPEG encoding.
                    if (now - lastFrameEmitMs.get() < FRAME_INTERVAL_MS) return@setOnImageAvailableListener
                    lastFrameEmitMs.set(now)

                    val n = frameCount.incrementAndGet()
                    val jpeg = imageToJpegBytes(image, JPEG_QUALITY)
                    val b64 = android.util.Base64.encodeToString(jpeg, android.util.Base64.NO_WRAP)
                    sendEvent("onFrame", mapOf(
                        "base64" to b64,
                        "ts" to now
                    ))

                    // Logs the first frame and every tenth one, for example frames 1, 10, 20, to
                    // keep onLog traffic low.
                    if (n == 1 || n % 10 == 0) {
                        emitLog("frame #$n: ${image.width}x${image.height} → ${jpeg.size}B JPEG")
                    }
                } finally {
                    image.close()
                }
            } catch (t: Throwable) {
                emitLog("frame extraction failed: ${t.message?.take(60)}")
            }
        }, handler)

        // ── Build and start ExoPlayer on the main looper ──────────────
        Handler(context.mainLooper).post {
            try {
                val renderersFactory = androidx.media3.exoplayer.DefaultRenderersFactory(context)
                    .setEnableDecoderFallback(true)
                val player = ExoPlayer.Builder(context, renderersFactory).build()
                // Decode into the ImageReader's surface; the listener above
                // turns its frames into JPEGs for the JS side.
                player.setVideoSurface(ir.surface)
                val item = androidx.media3.common.MediaItem.fromUri("udp://0.0.0.0:8554")
                player.setMediaItem(item)
                // Log player state and errors.
                player.addListener(GoProModuleVideoPreviewListener(this@GoProModule))
                player.prepare()
                player.play()

                // Because stopVideoPreviewInternal was called at the start and posts its release
                // on the same looper, that release runs before this new player is stored.
                videoPlayer = player
                emitLog("ExoPlayer prepared (udp://0.0.0.0:8554 → ImageReader)")
            } catch (t: Throwable) {
                Log.e(TAG, "ExoPlayer setup failed", t)
                emitLog("ExoPlayer setup failed: ${t.message}")
            }
        }
    }

    /**
     * Each step tolerates nothing being set up, so this is called both before a start and after a
     * failed one. The player release is only posted, so it completes later than the rest.
     */
    internal fun stopVideoPreviewInternal() {
        // Release the player on the main looper, the thread it was built on.
        try {
            // The post queues the release on the main looper, and the fields are cleared there.
            Handler(context.mainLooper).post {
                videoPlayer?.release()
                videoPlayer = null
            }
        } catch (_: Throwable) {
            // Best effort.
        }
        // The reader closes right away, even though the player may still decode into its surface
        // until the posted release runs.
        videoImageReader?.close()
        videoImageReader = null
        // quitSafely lets already-queued messages run, then stops the looper.
        videoHandlerThread?.quitSafely()
        videoHandlerThread = null
        videoHandler = null

        // Tell camera to stop streaming (best-effort).
        goproNetwork?.let { net ->
            try { httpGetOnGoproNet(net, "$GOPRO_HTTP/gopro/camera/stream/stop") } catch (_: Throwable) {}
        }

        // Release process-wide binding now that the preview is done.
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Passing null clears the process-wide binding, including any binding made elsewhere
            // in the process.
            cm.bindProcessToNetwork(null)
            emitLog("process network binding cleared")
        } catch (_: Throwable) {}
    }

    /**
     * Convert a YUV_420_888 [Image] to JPEG bytes: pack it into NV21 and
     * hand it to [YuvImage.compressToJpeg].
     */
    private fun imageToJpegBytes(image: Image, quality: Int): ByteArray {
        // Builds one full-frame NV21 buffer and compresses the whole image rectangle to JPEG at
        // the given quality.
        val nv21 = yuv420ToNv21(image)
        val yuv = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
        val out = ByteArrayOutputStream()
        yuv.compressToJpeg(Rect(0, 0, image.width, image.height), quality, out)
        return out.toByteArray()
    }

    /**
     * Pack an [Image]'s YUV_420_888 planes into NV21, honouring each
     * plane's row and pixel strides.
     */
    private fun yuv420ToNv21(image: Image): ByteArray {
        val w = image.width
        val h = image.height
        val size = w * h
        // NV21 holds w*h luma bytes plus one V/U byte pair per 2x2 block. At 480 x 270 that is
        // 129600 + 64800 = 194400 bytes.
        val nv21 = ByteArray(size + size / 4 * 2)

        // Y plane
        val yPlane = image.planes[0]
        val yBuf = yPlane.buffer
        val yRowStride = yPlane.rowStride
        val yPixelStride = yPlane.pixelStride
        var yOut = 0
        // Rows may carry padding beyond the width, so the position is set from the row stride for
        // each row, and w bytes are copied from there.
        if (yPixelStride == 1) {
            // Tight packing — bulk copy row by row.
            for (row in 0 until h) {
                val srcPos = row * yRowStride
                (yBuf as Buffer).position(srcPos)
                yBuf.get(nv21, yOut, w)
                yOut += w
            }
        } else {
            for (row in 0 until h) {
                val srcPos = row * yRowStride
                var col = 0
                while (col < w) {
                    // The absolute get reads by index without moving the buffer position.
                    nv21[yOut++] = yBuf.get(srcPos + col * yPixelStride)
                    col++
                }
            }
        }

        // Chroma — NV21 stores interleaved V/U pairs after the Y plane.
        val halfW = w / 2
        val halfH = h / 2
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        val uBuf: ByteBuffer = uPlane.buffer
        val vBuf: ByteBuffer = vPlane.buffer
        val uRowStride = uPlane.rowStride
        val vRowStride = vPlane.rowStride
        val uPixelStride = uPlane.pixelStride
        val vPixelStride = vPlane.pixelStride
        // Chroma writing starts right after the luma bytes, at offset w*h.
        var vuOut = yOut // continue writing into NV21 after Y
        for (row in 0 until halfH) {
            for (col in 0 until halfW) {
                // Each plane has its own strides. For example, row 2, column 3, row stride 256 and
                // pixel stride 2 give index 2*256 + 3*2 = 518.
                val uIndex = row * uRowStride + col * uPixelStride
                val vIndex = row * vRowStride + col * vPixelStride
                // NV21 wants V first, then U.
                nv21[vuOut++] = vBuf.get(vIndex)
                nv21[vuOut++] = uBuf.get(uIndex)
            }
        }
        return nv21
    }

    // ─────────────────────────────────────────────────────────
    //  HTTP — download photo from camera
    // ─────────────────────────────────────────────────────────

    data class PhotoFile(val uri: String, val width: Int, val height: Int, val filename: String, val size: Long)

    /**
     * Expects a JSON body with a media array of folders, each with a name d and a file array fs
     * whose entries have a name n. It takes the last folder and that folder's last file. A missing
     * key throws JSONException, and empty arrays throw with a message.
     */
    internal fun downloadNewestPhoto(net: Network): PhotoFile {
        // Read the camera's JSON media list and pick the last file of the last folder.
        val listUrl = URL("$GOPRO_HTTP/gp/gpMediaList")
        val listConn = net.openConnection(listUrl) as HttpURLConnection
        val (folder, filename) = try {
            listConn.connectTimeout = 5000
            listConn.readTimeout = 10_000
            val code = listConn.responseCode
            if (code !in 200..299) throw RuntimeException("gpMediaList HTTP $code")
            val body = BufferedReader(InputStreamReader(listConn.inputStream, Charsets.UTF_8))
                .use { it.readText() }
            val root = JSONObject(body)
            val media = root.getJSONArray("media")
            if (media.length() == 0) throw RuntimeException("Camera media list empty")
            val latestFolder = media.getJSONObject(media.length() - 1)
            val dir = latestFolder.getString("d")
            val filesArr = latestFolder.getJSONArray("fs")
            if (filesArr.length() == 0) throw RuntimeException("Folder $dir empty")
            val fname = filesArr.getJSONObject(filesArr.length() - 1).getString("n")
            Pair(dir, fname)
        } finally {
            listConn.disconnect()
        }

        /**
         * The download URL is built from the folder and filename exactly as the list returned
         * them.
         */
        val imgUrl = URL("$GOPRO_HTTP/videos/DCIM/$folder/$filename")
        val imgConn = net.openConnection(imgUrl) as HttpURLConnection
        /**
         * Files go into a gopro_photos cache folder. A file with the same name as an earlier
         * download is overwritten.
         */
        val cacheDir = File(context.cacheDir, "gopro_photos").apply { mkdirs() }
        val tempFile = File(cacheDir, filename)
        try {
            // Rejects a name that resolves outside the cache folder, such as one containing "../",
            // before the response is requested.
            if (!tempFile.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                throw RuntimeException("Invalid media filename: $filename")
            }
            imgConn.connectTimeout = 5000
            imgConn.readTimeout = 30_000
            val code = imgConn.responseCode
            if (code !in 200..299) throw RuntimeException("download $filename HTTP $code")
            FileOutputStream(tempFile).use { out ->
                imgConn.inputStream.copyTo(out)
            }
        } finally {
            imgConn.disconnect()
        }

        /**
         * Width and height are not measured and are reported as 0. size is the length of the file
         * on disk after the copy.
         */
        return PhotoFile(
            uri = "file://${tempFile.absolutePath}",
            width = 0, height = 0,
            filename = filename,
            size = tempFile.length()
        )
    }

    companion object {
        private const val TAG = "GoProModule"
        /** Camera HTTP host on its WiFi access point; the setting gopro.http points it elsewhere. */
        private val GOPRO_HTTP: String
            get() = System.getProperty("gopro.http") ?: "http://10.5.5.9:8080"

        /** Target preview resolution. */
        private const val VIDEO_WIDTH = 480
        private const val VIDEO_HEIGHT = 270

        /** JPEG quality for frame compression (0-100). */
        private const val JPEG_QUALITY = 70

        /** Minimum time between emitted preview frames. */
        private const val FRAME_INTERVAL_MS = 500L

        // ── GoPro UUIDs ──
        // Control & Query service (0xfea6)
        private val SERVICE_CONTROL = UUID.fromString("0000fea6-0000-1000-8000-00805f9b34fb")
        private val SVC_CQ = UUID.fromString("b5f90090-aa8d-11e3-9046-0002a5d5c51b")
        private val CHR_COMMAND = UUID.fromString("b5f90072-aa8d-11e3-9046-0002a5d5c51b")
        private val CHR_COMMAND_RESPONSE = UUID.fromString("b5f90073-aa8d-11e3-9046-0002a5d5c51b")
        private val CHR_QUERY = UUID.fromString("b5f90076-aa8d-11e3-9046-0002a5d5c51b")
        private val CHR_QUERY_RESPONSE = UUID.fromString("b5f90077-aa8d-11e3-9046-0002a5d5c51b")
        private val CHR_SETTINGS = UUID.fromString("b5f90074-aa8d-11e3-9046-0002a5d5c51b")
        private val CHR_SETTINGS_RESPONSE = UUID.fromString("b5f90075-aa8d-11e3-9046-0002a5d5c51b")

        // Wi-Fi Access service
        internal val SVC_WIFI = UUID.fromString("b5f90001-aa8d-11e3-9046-0002a5d5c51b")
        internal val CHR_WIFI_SSID = UUID.fromString("b5f90002-aa8d-11e3-9046-0002a5d5c51b")
        internal val CHR_WIFI_PASSWORD = UUID.fromString("b5f90003-aa8d-11e3-9046-0002a5d5c51b")
        private val CHR_WIFI_POWER = UUID.fromString("b5f90004-aa8d-11e3-9046-0002a5d5c51b")

        /**
         * The standard Client Characteristic Configuration descriptor. subscribeAnywhere writes
         * ENABLE_NOTIFICATION_VALUE to it.
         */
        internal val CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        // ── GoPro BLE command bytes ──
        internal val CMD_SHUTTER_START = byteArrayOf(0x03, 0x01, 0x01, 0x01)
        /**
         * Sent through writeCommand to the command characteristic. Shutter start and stop differ
         * only in their last byte.
         */
        internal val CMD_SHUTTER_STOP  = byteArrayOf(0x03, 0x01, 0x01, 0x00)
        internal val CMD_WIFI_AP_ON = byteArrayOf(0x03, 0x17, 0x01, 0x01)
        internal val CMD_WIFI_AP_OFF = byteArrayOf(0x03, 0x17, 0x01, 0x00)
        private val CMD_KEEP_ALIVE = byteArrayOf(0x03, 0x5B, 0x01, 0x42)

        /** `04 3E 02 03 E9` → setting 62, photo (0xE9 = 233). */
        internal val CMD_SET_GROUP_PHOTO = byteArrayOf(0x04, 0x3E, 0x02, 0x03, 0xE9.toByte())

        /** `04 3E 02 03 E8` → setting 62, video (0xE8 = 232). */
        private val CMD_SET_GROUP_VIDEO = byteArrayOf(0x04, 0x3E, 0x02, 0x03, 0xE8.toByte())
    }

    // ─────────────────────────────────────────────────────────
    //  Logging
    // ─────────────────────────────────────────────────────────

    internal fun emitLog(msg: String) {
        // Each message goes both to logcat and to JS as an onLog event, and it is called from
        // binder, handler, main and IO threads.
        Log.d(TAG, msg)
        sendEvent("onLog", mapOf("msg" to msg))
    }
}
