package expo.modules.gopro

import android.util.Log
import expo.modules.kotlin.Promise
import kotlinx.coroutines.delay

/**
 * Tells the camera to bring up its Wi-Fi AP, then reads the AP SSID + password
 * (via BLE) so we can bind to it.
 */
internal suspend fun GoProModule.enableWifi(promise: Promise) {
    try {
        // Captured once so the null check holds even if the property changes during the suspends
        // below.
        val gatt = gatt ?: throw IllegalStateException("Not connected")

        emitLog("Sending Wi-Fi AP enable command…")
        writeCommand(gatt, GoProModule.CMD_WIFI_AP_ON)

        // Give the AP time to come up before reading the SSID.
        emitLog("Waiting 3s for AP to come up…")
        delay(3000)

        emitLog("Reading SSID characteristic…")
        val ssidVal = readCharacteristic(
            gatt, GoProModule.SVC_WIFI, GoProModule.CHR_WIFI_SSID,
        ) ?: throw IllegalStateException(
            "Could not read SSID — camera may still be initialising; try again in a few seconds",
        )

        emitLog("SSID = $ssidVal; reading password…")

        val pwVal = readCharacteristic(
            gatt, GoProModule.SVC_WIFI, GoProModule.CHR_WIFI_PASSWORD,
        ) ?: throw IllegalStateException("Could not read WiFi password")

        // Stored only after both reads succeed, so a failed read keeps any earlier SSID and
        // password.
        ssid = ssidVal
        password = pwVal
        emitLog("Camera WiFi: $ssidVal")

        bindToCameraNetwork(ssidVal, pwVal)

        // Reached only if binding returned without throwing; any earlier failure skips keep-alive
        // and rejects.
        startKeepAlive()

        promise.resolve(
            mapOf("ssid" to ssidVal, "password" to pwVal),
        )
    } catch (e: Throwable) {
        Log.e("GoProModule", "enableWifi failed", e)
        promise.reject("WIFI_ENABLE_FAILED", e.message ?: "unknown", e)
    }
}
