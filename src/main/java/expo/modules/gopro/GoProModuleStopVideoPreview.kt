/*
 * Resolves null after stopping the preview; any thrown error rejects with
 * VIDEO_PREVIEW_STOP_FAILED.
 */
package expo.modules.gopro

import expo.modules.kotlin.Promise

internal fun GoProModule.stopVideoPreviewAndResolve(promise: Promise) {
  try {
    stopVideoPreviewInternal()
    promise.resolve(null)
  } catch (e: Throwable) {
    promise.reject("VIDEO_PREVIEW_STOP_FAILED", e.message ?: "unknown", e)
  }
}
