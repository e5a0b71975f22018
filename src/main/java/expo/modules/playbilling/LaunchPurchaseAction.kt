/*
 * Waits for a billing client, then forwards it with the product id, token and promise unchanged to
 * the module's launchPurchase.
 */
package expo.modules.playbilling

import com.android.billingclient.api.BillingClient
import expo.modules.kotlin.Promise

internal class LaunchPurchaseAction(
  private val module: ExpoPlayBillingModule,
  private val productId: String,
  private val token: String,
  private val promise: Promise
) : (BillingClient) -> Unit {
  override fun invoke(client: BillingClient) {
    module.launchPurchase(client, productId, token, promise)
  }
}
