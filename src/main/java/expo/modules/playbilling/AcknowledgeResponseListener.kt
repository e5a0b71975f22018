/*
 * Settles a promise from the billing client's acknowledge callback, turning any result other than
 * OK into a rejection built by the module's codeFor and messageFor.
 */
package expo.modules.playbilling

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import expo.modules.kotlin.Promise

internal class AcknowledgeResponseListener(
  private val promise: Promise,
  private val module: ExpoPlayBillingModule
) : AcknowledgePurchaseResponseListener {
  override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
    // Success resolves with null; anything else rejects with the module's code and message.
    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
      promise.resolve(null)
    } else {
      // No throwable is attached, so callers see only the mapped code and message.
      promise.reject(module.codeFor(billingResult), module.messageFor(billingResult), null)
    }
  }
}
