package expo.modules.gopro

import expo.modules.kotlin.Promise
import kotlinx.coroutines.delay

/**
 * Puts the camera in photo mode via `CMD_SET_GROUP_PHOTO`.  Sends a "stop
 * shutter" first to clear any pending shutter state.
 */
internal suspend fun GoProModule.setPhotoMode(promise: Promise) {
    try {
        val gatt = gatt ?: throw IllegalStateException("Not connected")
        // Stop any shutter that may have been left 'on'
        writeCommand(gatt, GoProModule.CMD_SHUTTER_STOP)
        // Spaces the stop and mode-change commands apart.
        delay(300)
        writeCommand(gatt, GoProModule.CMD_SET_GROUP_PHOTO)
        delay(600) // give the camera time to switch mode
        // Resolves after both waits, so each call takes at least 900 ms.
        promise.resolve(null)
    } catch (e: Throwable) {
        promise.reject("SET_PHOTO_MODE_FAILED", e.message ?: "unknown", e)
    }
}
