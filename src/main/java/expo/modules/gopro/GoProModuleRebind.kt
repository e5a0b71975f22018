package expo.modules.gopro

import kotlinx.coroutines.delay

/**
 * Waits briefly, then re-binds to the camera network if the GATT link is still open and the
 * network has not been unbound meanwhile.
 */
internal suspend fun GoProModule.rebindAfterDelay(ssid: String?, password: String?) {
    // A missing ssid or password skips the rebind silently, with no log entry.
    delay(500L)
    if (gatt != null && networkCallback != null) {
        try {
            val s = ssid ?: return
            val p = password ?: return
            bindToCameraNetwork(s, p)
        } catch (e: Throwable) {
            emitLog("rebind failed: ${e.message}")
        }
    }
}
