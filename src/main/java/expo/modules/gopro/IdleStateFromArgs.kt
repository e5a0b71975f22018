/*
 * Resolves the promise passed as the first argument with a fixed idle status: not recording, with
 * zero battery and zero free storage.
 */
package expo.modules.gopro

import expo.modules.kotlin.Promise

class IdleStateFromArgs : (Array<Any?>) -> Unit {
  override fun invoke(args: Array<Any?>) {
    val promise = args[0] as Promise
    promise.resolve(mapOf("isRecording" to false, "battery" to 0, "storageFree" to 0L, "shutterActive" to false))
  }
}
