/*
 * Takes an argument array and a promise; the first argument must be a String, or the cast throws
 * before the promise settles.
 */
package expo.modules.gopro

import expo.modules.kotlin.Promise

class DownloadPhotoByName : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    val fileName = args[0] as String
    promise.reject("NOT_IMPLEMENTED", "downloadPhoto by name pending — use downloadLatestPhoto for now.", null)
  }
}
