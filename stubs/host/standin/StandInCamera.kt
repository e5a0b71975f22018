// Stand-in for a GoPro camera (a device that can't be had here), for the Robolectric host. It
// advertises its name and service 0xFEA6 over BLE, offers the GATT services GoProModule uses,
// records and answers every command, brings its Wi-Fi access point up and down on command (the
// phone joins it when asked for its SSID and password, see ShadowCameraConnectivity), and serves
// its media folder and stream endpoints over HTTP on a loopback port.
package standin

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.net.ConnectivityManager.NetworkCallback
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.SystemClock
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers

class StandInCamera(
    context: Context,
    val name: String,
    private val ssid: String,
    private val password: String,
    private val mediaDir: File,
) : Closeable {
    val address = "D4:D9:19:00:00:01"

    /** Every command written to the command characteristic, in order. */
    val commands: MutableList<ByteArray> = CopyOnWriteArrayList()

    /** Every HTTP path asked for, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val httpBase get() = "http://127.0.0.1:${server.address.port}"

    private val network = ShadowNetwork.newInstance(0xC0)
    private val asked = CopyOnWriteArrayList<Pair<NetworkRequest, NetworkCallback>>()
    private val joined = CopyOnWriteArrayList<NetworkCallback>()
    @Volatile private var accessPointOn = false
    @Volatile private var link: BluetoothGatt? = null
    private val scanner: ShadowBluetoothLeScanner
    private val advertising: ScanResult

    init {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor(::accept)
        val advertisement = byteArrayOf(2, 0x01, 0x06, 3, 0x03, 0xA6.toByte(), 0xFE.toByte()) +
            byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        advertising = ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, SystemClock.elapsedRealtimeNanos())
        scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(advertising)
        server.createContext("/", ::serve)
        server.start()
        nearby = this
    }

    /**
     * Powers off: advertising stops, the BLE link drops (the phone's stack then refuses writes on
     * it), the access point goes down and HTTP stops.
     */
    override fun close() {
        nearby = null
        // The scanner shadow offers no way to withdraw a result but its own field.
        ReflectionHelpers.getField<MutableSet<ScanResult>>(scanner, "scanResults").remove(advertising)
        link?.let {
            shadowOf(it).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED)
            shadowOf(it).notifyDisconnection(address)
        }
        setAccessPoint(false)
        server.stop(0)
    }

    /** A new GATT client: offer the services, then connect a moment later, as a device does. */
    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val commandResponse = notifying(gp("0073"))
        val controlAndQuery = service(
            UUID.fromString("0000fea6-0000-1000-8000-00805f9b34fb"),
            writable(gp("0072")), commandResponse, writable(gp("0074")), notifying(gp("0075")),
            writable(gp("0076")), notifying(gp("0077")),
        )
        val wifi = service(gp("0001"), readable(gp("0002"), ssid), readable(gp("0003"), password), writable(gp("0004")))
        for (svc in listOf(controlAndQuery, wifi)) {
            shadow.addDiscoverableService(svc)
            svc.characteristics.forEach(shadow::allowCharacteristicNotification)
        }
        shadow.setGattCallback(Link(shadow.gattCallback, commandResponse))
        link = gatt
        thread {
            Thread.sleep(50)
            shadow.notifyConnection(address)
        }
    }

    /** Passes the phone's callbacks on, and answers each command written to the camera. */
    private inner class Link(
        private val app: BluetoothGattCallback,
        private val commandResponse: BluetoothGattCharacteristic,
    ) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(g, status, newState)

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            app.onCharacteristicRead(g, c, value, status)

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorWrite(g, d, status)

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val bytes = c.value.copyOf()
            app.onCharacteristicWrite(g, c, status)
            if (c.uuid != gp("0072")) return
            commands += bytes
            // 03 17 01 xx: access point on (01) or off (00).
            if (bytes.size == 4 && bytes[1] == 0x17.toByte()) setAccessPoint(bytes[3] == 1.toByte())
            // The answer: length 2, the command's id, status 0 (success).
            app.onCharacteristicChanged(g, commandResponse, byteArrayOf(2, bytes[1], 0))
        }
    }

    /** The phone asks for a Wi-Fi network; it joins this camera's when SSID and passphrase match. */
    internal fun networkRequested(request: NetworkRequest, callback: NetworkCallback) {
        asked += request to callback
        if (accessPointOn) join(request, callback)
    }

    /** The phone releases a request; the camera network no longer answers it. */
    internal fun networkReleased(callback: NetworkCallback) {
        asked.removeAll { it.second == callback }
        joined -= callback
    }

    private fun setAccessPoint(on: Boolean) {
        accessPointOn = on
        if (on) {
            asked.forEach { (request, callback) -> join(request, callback) }
        } else {
            joined.forEach { it.onLost(network) }
            joined.clear()
        }
    }

    private fun join(request: NetworkRequest, callback: NetworkCallback) {
        val spec = request.networkSpecifier as? WifiNetworkSpecifier ?: return
        val matches = spec.ssidPatternMatcher.match(ssid) && spec.wifiConfiguration.preSharedKey == "\"$password\""
        if (!matches || callback in joined) return
        joined += callback
        callback.onAvailable(network)
    }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests += path
        val body = when {
            path == "/gp/gpMediaList" -> mediaList().toByteArray()
            path == "/gopro/camera/stream/start" || path == "/gopro/camera/stream/stop" -> ByteArray(0)
            path.startsWith("/videos/DCIM/") -> File(mediaDir, path.removePrefix("/videos/DCIM/"))
                .takeIf { it.isFile && it.canonicalPath.startsWith(mediaDir.canonicalPath + File.separator) }
                ?.readBytes()
            else -> null
        }
        exchange.sendResponseHeaders(if (body == null) 404 else 200, if (body == null || body.isEmpty()) -1 else body.size.toLong())
        body?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    /** The media folder's subfolders, each with its files, both in name order. */
    private fun mediaList(): String {
        val folders = mediaDir.listFiles { f -> f.isDirectory }.orEmpty().sortedBy { it.name }.map { dir ->
            val files = dir.listFiles { f -> f.isFile }.orEmpty().sortedBy { it.name }.map { JSONObject().put("n", it.name) }
            JSONObject().put("d", dir.name).put("fs", JSONArray(files))
        }
        return JSONObject().put("media", JSONArray(folders)).toString()
    }

    companion object {
        /** The camera that is on and in range, if any. */
        @Volatile var nearby: StandInCamera? = null
            private set

        private fun gp(short: String) = UUID.fromString("b5f9$short-aa8d-11e3-9046-0002a5d5c51b")

        private fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { characteristics.forEach(::addCharacteristic) }

        private fun writable(uuid: UUID) =
            BluetoothGattCharacteristic(uuid, PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)

        private fun readable(uuid: UUID, text: String) =
            BluetoothGattCharacteristic(uuid, PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ).apply { value = text.toByteArray() }

        private fun notifying(uuid: UUID) = BluetoothGattCharacteristic(uuid, PROPERTY_NOTIFY, 0).apply {
            addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
        }
    }
}
