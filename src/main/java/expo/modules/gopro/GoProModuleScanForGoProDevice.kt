package expo.modules.gopro

import android.bluetooth.BluetoothDevice
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

// Suspends until the scan reports a matching device.
internal fun scanForGoProDevice(found: CompletableDeferred<BluetoothDevice>): suspend CoroutineScope.() -> BluetoothDevice =
  { found.await() }
