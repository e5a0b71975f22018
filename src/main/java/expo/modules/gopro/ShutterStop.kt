/*
 * Stops the camera shutter by writing one BLE command and settling the caller's promise.
 */
package expo.modules.gopro

import expo.modules.kotlin.Promise

/**
 * Sends the BLE shutter stop command.
 */
internal suspend fun GoProModule.shutterStop(promise: Promise) {
    try {
        val gatt = gatt ?: throw IllegalStateException("Not connected")
        writeCommand(gatt, GoProModule.CMD_SHUTTER_STOP)
        promise.resolve(null)
    } catch (e: Throwable) {
        // Any failure, including a missing connection, rejects under STOP_SHUTTER_FAILED.
        promise.reject("STOP_SHUTTER_FAILED", e.message ?: "unknown", e)
    }
}
