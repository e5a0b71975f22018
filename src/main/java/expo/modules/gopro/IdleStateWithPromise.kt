/*
 * Resolves the given promise with a fixed idle status and ignores args: not recording, with zero
 * battery and zero free storage.
 */
package expo.modules.gopro

import expo.modules.kotlin.Promise

class IdleStateWithPromise : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    promise.resolve(mapOf("isRecording" to false, "battery" to 0, "storageFree" to 0L, "shutterActive" to false))
  }
}
