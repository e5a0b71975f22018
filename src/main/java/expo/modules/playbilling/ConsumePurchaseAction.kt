/*
 * Consumes one purchase token on the billing client it is invoked with; the consume listener then
 * settles the promise.
 */
package expo.modules.playbilling

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import expo.modules.kotlin.Promise

internal class ConsumePurchaseAction(
  private val token: String,
  private val promise: Promise,
  private val module: ExpoPlayBillingModule
) : (BillingClient) -> Unit {
  override fun invoke(client: BillingClient) {
    // An empty token rejects with a fixed "error" code before consumeAsync is reached.
    if (token.isEmpty()) {
      promise.reject("error", "No purchase token to consume.", null)
      return
    }
    val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build()
    client.consumeAsync(consumeParams, ConsumePurchaseResponseListener(promise, module))
  }
}
