/*
 * Resolves the promise with null once the internal preview start returns, or rejects it with
 * VIDEO_PREVIEW_FAILED and the cause.
 */
package expo.modules.gopro

import android.util.Log
import expo.modules.kotlin.Promise

internal fun GoProModule.startVideoPreviewAndResolve(promise: Promise) {
  try {
    startVideoPreviewInternal()
    promise.resolve(null)
  } catch (e: Throwable) {
    Log.e("GoProModule", "startVideoPreview failed", e)
    promise.reject("VIDEO_PREVIEW_FAILED", e.message ?: "unknown", e)
  }
}
