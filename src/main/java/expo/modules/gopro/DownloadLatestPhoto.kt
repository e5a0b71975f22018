package expo.modules.gopro

import android.util.Log
import expo.modules.kotlin.Promise

/**
 * Downloads the newest photo from the camera over the bound WiFi network and
 * resolves with the file's URI, dimensions, filename and size.
 */
internal fun GoProModule.downloadLatestPhoto(promise: Promise) {
    try {
        // Requires a bound camera network; the download is passed that network explicitly.
        val net = goproNetwork ?: throw IllegalStateException("WiFi not bound")
        val file = downloadNewestPhoto(net)
        // Field names here are the keys JS callers read from the resolved map.
        promise.resolve(
            mapOf(
                "uri" to file.uri,
                "width" to file.width,
                "height" to file.height,
                "filename" to file.filename,
                "size" to file.size,
            ),
        )
    } catch (e: Throwable) {
        Log.e("GoProModule", "downloadLatestPhoto failed", e)
        promise.reject("DOWNLOAD_FAILED", e.message ?: "unknown", e)
    }
}
