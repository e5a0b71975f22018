/*
 * Connects to a camera and reports the outcome through a promise, in four steps: permission check,
 * scan, GATT connect, then recording the device. Every outcome, including a thrown exception,
 * resolves the promise and none rejects it. Callers branch on "kind", which is "unavailable" with
 * a reason or "connected" with name and address.
 */
package expo.modules.gopro

import android.util.Log
import expo.modules.kotlin.Promise

internal suspend fun GoProModule.connectForPromise(promise: Promise) {
  try {
    if (!hasBlePermissions()) {
      promise.resolve(
        mapOf(
          "kind" to "unavailable",
          "reason" to
            "Bluetooth permissions not granted. Open phone Settings → Apps → PAT Test → Permissions and enable Nearby devices.",
        )
      )
      return
    }
    emitLog("Scanning for GoPro…")
    val device = scanForGoPro()
    if (device == null) {
      promise.resolve(
        mapOf(
          "kind" to "unavailable",
          "reason" to
            "No GoPro found. Make sure the camera is on, BLE is enabled, and it's in pairing range.",
        )
      )
      return
    }

    emitLog("Found ${device.address}, connecting GATT…")
    val ok = connectGatt(device)
    if (!ok) {
      promise.resolve(
        mapOf(
          "kind" to "unavailable",
          "reason" to
            "GATT connection failed. Try Settings → Bluetooth → Forget the GoPro and re-pair via Quik.",
        )
      )
      return
    }
    // Set only after a successful GATT connect, so a failed attempt leaves the previous value
    // untouched.
    connectedDevice = device
    emitLog("Connected to GoPro ${device.address}")
    @Suppress("MissingPermission") val deviceName = safeName(device)
    promise.resolve(
      mapOf(
        "kind" to "connected",
        "deviceName" to (deviceName ?: "GoPro"),
        "serial" to device.address,
      )
    )
  } catch (e: Throwable) {
    Log.e("GoProModule", "connect failed", e)
    // Errors from the scan or the connect end here and still resolve as unavailable, with a
    // generic reason when the message is null.
    promise.resolve(mapOf("kind" to "unavailable", "reason" to (e.message ?: "Unknown error")))
  }
}
