/*
 * Waits for a billing client, then forwards it with the product id and promise to the module's
 * launchInAppPurchase.
 */
package expo.modules.playbilling

import com.android.billingclient.api.BillingClient
import expo.modules.kotlin.Promise

internal class LaunchInAppPurchaseAction(
  private val module: ExpoPlayBillingModule,
  private val productId: String,
  private val promise: Promise
) : (BillingClient) -> Unit {
  override fun invoke(client: BillingClient) {
    module.launchInAppPurchase(client, productId, promise)
  }
}
