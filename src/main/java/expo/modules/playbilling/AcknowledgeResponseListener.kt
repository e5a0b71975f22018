package expo.modules.playbilling

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import expo.modules.kotlin.Promise

internal class AcknowledgeResponseListener(
  private val promise: Promise,
  private val module: ExpoPlayBillingModule
) : AcknowledgePurchaseResponseListener {
  override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
    // 0 is the Play Billing OK code. Success resolves with null; anything else rejects with the
    // module's code and message.
    if (billingResult.responseCode == 0) {
      promise.resolve(null)
    } else {
      promise.reject(module.codeFor(billingResult), module.messageFor(billingResult), null)
    }
  }
}
