package expo.modules.gopro

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

// Suspends until the write reports its outcome.
internal fun writeCommandDeferred(deferred: CompletableDeferred<Boolean>): suspend CoroutineScope.() -> Boolean =
  { deferred.await() }
