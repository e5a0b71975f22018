/*
 * Enables notifications or indications on every discovered characteristic that offers them and has
 * a CCC descriptor, one descriptor write at a time. Each write registers a deferred in
 * descriptorWriteCompletions, which is then awaited for up to 1.5 s and removed. A rejected or
 * timed-out write is only logged and the loop moves on. After a 300 ms pause, ready is completed
 * with true regardless of how many subscriptions succeeded.
 */
package expo.modules.gopro

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

@SuppressLint("MissingPermission")
internal suspend fun GoProModule.subscribeCharacteristics(
  gatt: BluetoothGatt,
  ready: CompletableDeferred<Boolean>,
) {
  for (service in gatt.services) {
    for (characteristic in service.characteristics) {
      // Subscribe to everything that supports NOTIFY / INDICATE.
      val canNotify =
        characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 ||
          characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
      if (!canNotify) continue
      val cccd = characteristic.getDescriptor(GoProModule.CCC_DESCRIPTOR) ?: continue
      val writeDoneSubscribe = CompletableDeferred<Boolean>()
      // Every CCC descriptor shares one UUID, so this key identifies the pending write only
      // because writes are awaited one at a time.
      descriptorWriteCompletions[cccd.uuid] = writeDoneSubscribe
      gatt.setCharacteristicNotification(characteristic, true)
      // A characteristic that only indicates is enabled for indications.
      cccd.value =
        if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
          BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        } else {
          BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        }
      if (!gatt.writeDescriptor(cccd)) {
        emitLog("subscribe rejected for ${characteristic.uuid}")
        // A rejected write produces no completion, so the entry is dropped without waiting.
        descriptorWriteCompletions.remove(cccd.uuid)
        // Continue to the next characteristic after a short pause.
        delay(100)
        continue
      }
      // A timeout and a completion with false both give false here and are logged alike as
      // "subscribe timeout".
      val ok = withTimeoutOrNull(1_500) { writeDoneSubscribe.await() } ?: false
      descriptorWriteCompletions.remove(cccd.uuid)
      emitLog("${if (ok) "subscribed " else "subscribe timeout "}${characteristic.uuid}")
    }
  }
  // Brief settle window before completing [ready].
  delay(300)
  // A ready already completed elsewhere is left unchanged.
  if (!ready.isCompleted) ready.complete(true)
}
