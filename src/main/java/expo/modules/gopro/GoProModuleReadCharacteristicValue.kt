package expo.modules.gopro

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

// Suspends until the characteristic read result is delivered.
internal fun readCharacteristicValue(deferred: CompletableDeferred<ByteArray>): suspend CoroutineScope.() -> ByteArray =
  { deferred.await() }
