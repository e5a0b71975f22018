// The start's host: does the Expo runtime's part for the two modules, with Robolectric as the
// Android host. It creates the modules as Expo would, hands each an AppContext, passes their events
// on, calls their functions by name as JavaScript does and waits for the answer, and destroys them.
package example

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import expo.modules.gopro.GoProModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.playbilling.ExpoPlayBillingModule
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ExpoHost(
    context: Context,
    activity: Activity?,
    onEvent: (module: String, event: String, body: Map<String, Any?>?) -> Unit,
) {
    /** A promise rejected with [code]. */
    class Rejection(val code: String, message: String?) : Exception("$code: $message")

    val billing = ExpoPlayBillingModule()

    private val definitions = listOf(GoProModule(), billing).map { module ->
        var name = ""
        module.appContext = AppContext(context, activity) { event, body -> onEvent(name, event, body) }
        module.definition().also { name = it.name }
    }.associateBy(ModuleDefinitionData::name)

    /** Calls [function] as JavaScript does: a plain function's result, or what its promise resolved. */
    fun call(module: String, function: String, args: List<Any?> = emptyList()): Any? {
        val definition = definitions.getValue(module)
        definition.functions[function]?.let { return it(args) }
        val body = definition.asyncFunctions[function] ?: throw IllegalArgumentException("$module has no function $function")
        val answer = CompletableFuture<Any?>()
        body(args, object : Promise {
            override fun resolve(value: Any?) {
                answer.complete(value)
            }

            override fun reject(code: String, message: String?, cause: Throwable?) {
                answer.completeExceptionally(Rejection(code, message))
            }
        })
        return try {
            answer.get(60, TimeUnit.SECONDS)
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    /** Runs each module's OnDestroy, as Expo does when the app goes. */
    fun destroy() = definitions.values.forEach { it.onDestroy() }

    companion object {
        /** A phone with Bluetooth on, the permissions the modules ask for granted, and the app in front. */
        fun onPhone(onEvent: (module: String, event: String, body: Map<String, Any?>?) -> Unit): ExpoHost {
            val app = RuntimeEnvironment.getApplication()
            shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
            shadowOf(app).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION,
            )
            val activity = CompletableFuture<Activity>()
            Handler(Looper.getMainLooper()).post { activity.complete(Robolectric.buildActivity(Activity::class.java).setup().get()) }
            return ExpoHost(app, activity.get(), onEvent)
        }
    }
}
