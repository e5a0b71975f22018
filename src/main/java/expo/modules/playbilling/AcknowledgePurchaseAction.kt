/*
 * Acknowledges one purchase token on the billing client it is invoked with, handing the promise
 * and module to the acknowledge listener that later settles the promise.
 */
package expo.modules.playbilling

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import expo.modules.kotlin.Promise

internal class AcknowledgePurchaseAction(
  private val token: String,
  private val promise: Promise,
  private val module: ExpoPlayBillingModule
) : (BillingClient) -> Unit {
  override fun invoke(client: BillingClient) {
    // An empty token rejects at once with a fixed "error" code, so no billing call or listener is
    // made.
    if (token.isEmpty()) {
      promise.reject("error", "No purchase token to acknowledge.", null)
      return
    }
    val acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()
    client.acknowledgePurchase(acknowledgeParams, AcknowledgeResponseListener(promise, module))
  }
}
