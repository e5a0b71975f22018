/*
 * Waits for a billing client, then hands it with the product id list and promise to the module's
 * querySubscriptions.
 */
package expo.modules.playbilling

import com.android.billingclient.api.BillingClient
import expo.modules.kotlin.Promise

internal class QuerySubscriptionsAction(
  private val module: ExpoPlayBillingModule,
  private val productIds: List<String>,
  private val promise: Promise
) : (BillingClient) -> Unit {
  override fun invoke(client: BillingClient) {
    module.querySubscriptions(client, productIds, promise)
  }
}
