/*
 * Settles a promise from the billing client's consume callback, rejecting with the module's mapped
 * code and message for any response other than OK.
 */
package expo.modules.playbilling

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import expo.modules.kotlin.Promise

internal class ConsumePurchaseResponseListener(
  private val promise: Promise,
  private val module: ExpoPlayBillingModule
) : ConsumeResponseListener {
  override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
    // The returned token is ignored, and success resolves with null.
    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
      promise.resolve(null)
    } else {
      // The rejection carries no cause, only the code and text derived from the billing result.
      promise.reject(module.codeFor(billingResult), module.messageFor(billingResult), null)
    }
  }
}
