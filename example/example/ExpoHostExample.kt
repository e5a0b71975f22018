// The start: one short run of the two modules as the Expo host runs them, against the stand-in
// camera and the stand-in Play store. Run it with
//   mvn -q test -Dtest=ExpoHostExample -Dcalls=<file>
// where each line of the file is a call, "Module.function [JSON arguments]". Camera settings:
// camera.name, camera.ssid, camera.password and camera.media (a folder of DCIM folders).
package example

import android.os.Handler
import android.os.Looper
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode
import standin.StandInCamera

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ExpoHostExample {
    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: error("Name the calls file with -Dcalls=<file>")).readLines()
        val host = ExpoHost.onPhone { module, event, body -> println("event $module.$event ${JSONObject.wrap(body)}") }
        val camera = StandInCamera(
            RuntimeEnvironment.getApplication(),
            System.getProperty("camera.name") ?: "GoPro 4821",
            System.getProperty("camera.ssid") ?: "GP24821",
            System.getProperty("camera.password") ?: "quiet-otter-42",
            File(System.getProperty("camera.media") ?: Files.createTempDirectory("gopro-media").toString()),
        )
        System.setProperty("gopro.http", camera.httpBase)
        try {
            for (line in calls.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
                val call = line.substringBefore(' ')
                val args = plain(JSONArray(line.substringAfter(' ', "[]"))) as List<*>
                println("call $line")
                try {
                    println("  resolved ${JSONObject.wrap(host.call(call.substringBefore('.'), call.substringAfter('.'), args))}")
                } catch (e: ExpoHost.Rejection) {
                    println("  rejected ${e.message}")
                }
            }
        } finally {
            // What the modules posted to the main thread runs before they go.
            CompletableFuture<Unit>().also { done -> Handler(Looper.getMainLooper()).post { done.complete(Unit) } }.get()
            host.destroy()
            camera.close()
        }
    }

    /** JSON as JavaScript hands it to a native module: arrays as lists, objects as maps. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
