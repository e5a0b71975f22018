/*
 * Suspends the caller until the given deferred completes, returning its boolean.
 */
package expo.modules.gopro

import kotlinx.coroutines.CompletableDeferred

internal suspend fun GoProModule.awaitReady(deferred: CompletableDeferred<Boolean>): Boolean {
    return deferred.await()
}
