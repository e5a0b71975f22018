package expo.modules.gopro

import expo.modules.kotlin.Promise

/**
 * Sends the AP-off BLE command and unbinds the WiFi network.
 */
internal suspend fun GoProModule.disableWifi(promise: Promise) {
    try {
        stopKeepAlive()
        // With no connection the AP-off command is skipped but unbinding still runs.
        gatt?.let { g -> writeCommand(g, GoProModule.CMD_WIFI_AP_OFF) }
        unbindCameraNetwork()
        promise.resolve(null)
    } catch (e: Throwable) {
        promise.reject("WIFI_DISABLE_FAILED", e.message ?: "unknown", e)
    }
}
