package expo.modules.gopro

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

// Suspends until the retried write reports its outcome.
internal fun writeCommandRetry(retry: CompletableDeferred<Boolean>): suspend CoroutineScope.() -> Boolean =
  { retry.await() }
