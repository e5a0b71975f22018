/*
 * Drives the ExpoGoPro module through ExpoHost against a StandInCamera on a Robolectric phone, and
 * checks what the camera received and which events came back. Each test gets a fresh host, media
 * folder and camera from setUp. The gopro.http property points the module's HTTP calls at that
 * camera's loopback server. Events land in a thread-safe list from whichever thread raises them.
 * The await helpers poll that list, or the camera's command log, until a condition holds.
 * Keep-alive pings are counted or filtered out, so command assertions see only the writes a test
 * caused.
 */
package expo.modules.gopro

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.ConnectivityManager
import com.sun.net.httpserver.HttpServer
import example.ExpoHost
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import standin.StandInCamera

/**
 * INSTRUMENTATION_TEST mode runs the main looper on its own thread, so module work posted there
 * can proceed while the test thread blocks in host.call or await.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class GoProModuleTest {
    @get:Rule val temp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Appended to from module threads while the test thread reads it. Each entry keeps the event
     * name and body and drops the module name.
     */
    private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()
    private lateinit var host: ExpoHost
    private lateinit var media: File
    private lateinit var camera: StandInCamera

    @Before
    fun setUp() {
        host = ExpoHost.onPhone { _, event, body -> events += event to body }
        media = temp.newFolder("media")
        camera = StandInCamera(app, "GoPro 7001", "GP7001", "secret-7001", media)
        // The camera's server port is picked when it starts, so the base is set anew for each
        // test; one test later swaps it for its own server.
        System.setProperty("gopro.http", camera.httpBase)
    }

    @After
    fun tearDown() {
        call("disconnect")
        camera.close()
    }

    private fun call(function: String, vararg args: Any?) = host.call("ExpoGoPro", function, args.toList())

    /**
     * Returns the Rejection so its code or message can be checked. Fails the test if the call
     * resolves or throws any other exception type.
     */
    private fun rejected(function: String): ExpoHost.Rejection = assertThrows(ExpoHost.Rejection::class.java) { call(function) }

    /** Connects, then waits out the first keep-alive ping, which would race a command written with it. */
    private fun connect() = quietly { assertEquals("connected", (call("connect") as Map<*, *>)["kind"]) }

    /**
     * Counts the pings so far, runs start, then waits until at least one more arrives. So start
     * must cause a ping within five seconds, or the test fails.
     */
    private fun quietly(start: () -> Unit) {
        // Byte 1 of a recorded command is its id; 0x5B is the same id that commands() drops
        // through its "03 5b" prefix.
        val pings = camera.commands.count { it[1] == 0x5B.toByte() }
        start()
        await("no keep-alive ping") { camera.commands.count { it[1] == 0x5B.toByte() } > pings }
    }

    /** The commands the camera received, as hex, keep-alive pings left out. */
    private fun commands() = camera.commands.map { c -> c.joinToString(" ") { "%02x".format(it) } }.filterNot { it.startsWith("03 5b") }

    /**
     * Also matches events recorded before the call being tested, so a test that expects a repeat
     * of an event must tell them apart through test.
     */
    private fun awaitEvent(name: String, test: (Map<String, Any?>?) -> Boolean = { true }) =
        await("no $name event") { events.any { it.first == name && test(it.second) } }

    /**
     * Checks done before the deadline, so a condition that already holds passes at once; otherwise
     * it polls every 20 ms and fails after 5,000 ms.
     */
    private fun await(failure: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 5_000
        while (!done()) {
            assertTrue(failure, System.currentTimeMillis() < until)
            Thread.sleep(20)
        }
    }

    @Test
    fun isAvailableFollowsTheBluetoothAdapter() {
        assertEquals(true, call("isAvailable"))
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(false)
        assertEquals(false, call("isAvailable"))
    }

    @Test
    fun connectFindsTheCameraAndADroppedLinkIsReported() {
        assertEquals(mapOf("kind" to "connected", "deviceName" to "GoPro 7001", "serial" to camera.address), call("connect"))
        camera.close()
        awaitEvent("onConnectionState") { it?.get("kind") == "unavailable" }
        // The stack refuses writes on the dropped link, so the command fails instead of resolving.
        assertEquals("TRIGGER_FAILED", rejected("triggerShutter").code)
    }

    @Test
    fun aLinkThatDropsDuringSetupIsNotKept() {
        // connect blocks until setup ends, so it runs on another thread while this one waits for
        // service discovery to be logged, then drops the link mid-setup.
        val answer = CompletableFuture.supplyAsync { call("connect") as Map<*, *> }
        awaitEvent("onLog") { it?.get("msg") == "Services discovered status=0" }
        camera.close()
        // A drop during setup still resolves connect, with a map whose reason starts with the GATT
        // failure, rather than rejecting.
        assertTrue(answer.get()["reason"].toString().startsWith("GATT connection failed"))
        assertEquals("NOT_CONNECTED", rejected("triggerShutter").code)
    }

    @Test
    fun connectWithoutPermissionsOrCameraAnswersUnavailable() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        val denied = call("connect") as Map<*, *>
        assertEquals("unavailable", denied["kind"])
        assertTrue(denied["reason"].toString().contains("permissions not granted"))

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        // Closing removes the camera's scan result, so the second connect fails for want of a
        // camera, not for permissions.
        camera.close()
        val none = call("connect") as Map<*, *>
        assertEquals("unavailable", none["kind"])
        assertTrue(none["reason"].toString().startsWith("No GoPro found"))
    }

    @Test
    fun commandsBeforeConnectReject() {
        // Each command has its own rejection code without a link; the last check confirms none of
        // them wrote to the camera.
        assertEquals("NOT_CONNECTED", rejected("triggerShutter").code)
        assertEquals("NOT_CONNECTED", rejected("stopShutter").code)
        assertEquals("NOT_CONNECTED", rejected("startVideoPreview").code)
        assertEquals("SET_PHOTO_MODE_FAILED", rejected("setPhotoMode").code)
        assertEquals("WIFI_ENABLE_FAILED", rejected("enableWifi").code)
        assertEquals("NO_GOPRO_WIFI", rejected("downloadLatestPhoto").code)
        assertTrue(camera.commands.isEmpty())
    }

    @Test
    fun disconnectClosesTheLink() {
        connect()
        assertNull(call("disconnect"))
        awaitEvent("onConnectionState") { it?.get("kind") == "unavailable" }
        assertEquals("NOT_CONNECTED", rejected("triggerShutter").code)
    }

    @Test
    fun shutterCommandsReachTheCamera() {
        connect()
        assertNull(call("triggerShutter"))
        // Only writes after connect's ping remain: the mode change first, then the shutter
        // command.
        assertEquals(listOf("04 3e 02 03 e9", "03 01 01 01"), commands())
        // Only the answer to the shutter command is a capture, not those to the mode change or a ping.
        assertEquals(1, events.count { it.first == "onShutter" })
        assertNull(call("stopShutter"))
        assertEquals("03 01 01 00", commands().last())
    }

    @Test
    fun setPhotoModeClearsTheShutterFirst() {
        connect()
        assertNull(call("setPhotoMode"))
        // The same two writes as triggerShutter, but in the opposite order: the shutter-off
        // command before the mode change.
        assertEquals(listOf("03 01 01 00", "04 3e 02 03 e9"), commands())
    }

    @Test
    fun enableWifiJoinsTheCameraNetworkAndDisableWifiLeavesIt() {
        connect()
        // enableWifi restarts the keep-alive loop, which pings at once.
        quietly { assertEquals(mapOf("ssid" to "GP7001", "password" to "secret-7001"), call("enableWifi")) }
        quietly { call("enableWifi") }
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        assertEquals(1, connectivity.networkCallbacks.size)
        assertEquals(listOf("03 17 01 01", "03 17 01 01"), commands())
        assertNull(call("disableWifi"))
        assertEquals("03 17 01 00", commands().last())
        // The 00 write turned the camera's access point off and the network was lost, so there is
        // no camera Wi-Fi left to download over.
        assertEquals("NO_GOPRO_WIFI", rejected("downloadLatestPhoto").code)
        // Past the module's rebind delay, the camera network is still neither held nor asked for.
        Thread.sleep(1_000)
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun downloadLatestPhotoCopiesTheNewestFile() {
        File(media, "100GOPRO").mkdir()
        File(media, "100GOPRO/GOPR0001.JPG").writeBytes(ByteArray(10) { 1 })
        File(media, "101GOPRO").mkdir()
        File(media, "101GOPRO/GOPR0002.JPG").writeBytes(ByteArray(20) { 2 })
        val newest = ByteArray(3000) { (it * 7).toByte() }
        // The camera lists folders and files in name order, so GOPR0003.JPG in 101GOPRO comes last
        // and is expected as the newest.
        File(media, "101GOPRO/GOPR0003.JPG").writeBytes(newest)
        connect()
        call("enableWifi")
        val photo = call("downloadLatestPhoto") as Map<*, *>
        assertEquals("GOPR0003.JPG", photo["filename"])
        assertEquals(3000L, photo["size"])
        // uri is a file URI to the module's copy. Its 3000 bytes must match the camera's file
        // exactly.
        assertArrayEquals(newest, File(URI(photo["uri"] as String)).readBytes())
    }

    @Test
    fun downloadLatestPhotoRejectsAnEmptyListAnEmptyFolderAndAnEscapingName() {
        connect()
        call("enableWifi")
        // A Rejection message is the code, a colon, then the text, so substringAfter leaves only
        // the text.
        assertEquals("Camera media list empty", rejected("downloadLatestPhoto").message!!.substringAfter(": "))
        File(media, "100GOPRO").mkdir()
        assertEquals("Folder 100GOPRO empty", rejected("downloadLatestPhoto").message!!.substringAfter(": "))

        // A single entry whose name climbs out of its folder, served by a bare HttpServer so that
        // the camera's own path check plays no part.
        val list = """{"media":[{"d":"100GOPRO","fs":[{"n":"../../escape.jpg"}]}]}""".toByteArray()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { it.sendResponseHeaders(200, list.size.toLong()); it.responseBody.write(list); it.close() }
        server.start()
        System.setProperty("gopro.http", "http://127.0.0.1:${server.address.port}")
        try {
            val escaping = rejected("downloadLatestPhoto")
            assertEquals("DOWNLOAD_FAILED", escaping.code)
            assertTrue(escaping.message!!.contains("Invalid media filename"))
            assertFalse(File(app.cacheDir, "escape.jpg").exists())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun videoPreviewStartsAndStopsTheCameraStream() {
        connect()
        assertEquals("NO_GOPRO_WIFI", rejected("startVideoPreview").code)
        call("enableWifi")
        assertNull(call("startVideoPreview"))
        assertTrue("/gopro/camera/stream/start" in camera.requests)
        awaitEvent("onLog") { it?.get("msg") == "ExoPlayer state: READY" }
        assertNull(call("stopVideoPreview"))
        assertEquals("/gopro/camera/stream/stop", camera.requests.last())
    }

    @Test
    fun downloadPhotoAndGetStateAnswerByDesign() {
        // downloadPhoto rejects even though it is given a name, and getState resolves to null.
        assertEquals("NOT_SUPPORTED", assertThrows(ExpoHost.Rejection::class.java) { call("downloadPhoto", "GOPR0001.JPG") }.code)
        assertNull(call("getState"))
    }
}
