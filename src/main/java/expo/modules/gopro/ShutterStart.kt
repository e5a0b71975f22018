/*
 * Starts the camera shutter by writing one BLE command and settling the caller's promise.
 */
package expo.modules.gopro

import expo.modules.kotlin.Promise

/**
 * Sends the BLE shutter start command.
 */
internal suspend fun GoProModule.shutterStart(promise: Promise) {
    try {
        // With no GATT connection, this rejects under SHUTTER_FAILED with "Not connected".
        val gatt = gatt ?: throw IllegalStateException("Not connected")
        writeCommand(gatt, GoProModule.CMD_SHUTTER_START)
        promise.resolve(null)
    } catch (e: Throwable) {
        promise.reject("SHUTTER_FAILED", e.message ?: "unknown", e)
    }
}
