/*
 * Exposes a suspending wait on a boolean deferred, returning the value that completes it.
 */
package expo.modules.gopro

import kotlinx.coroutines.CompletableDeferred

/** Suspends until [deferred] completes. */
internal suspend fun GoProModule.awaitDeferred(deferred: CompletableDeferred<Boolean>): Boolean {
  return deferred.await()
}
