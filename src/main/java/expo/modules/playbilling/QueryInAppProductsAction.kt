/*
 * Waits for a billing client, then passes it with the requested product ids and promise to the
 * module's queryInApp.
 */
package expo.modules.playbilling

import com.android.billingclient.api.BillingClient
import expo.modules.kotlin.Promise

internal class QueryInAppProductsAction(
  private val module: ExpoPlayBillingModule,
  private val productIds: List<String>,
  private val promise: Promise
) : (BillingClient) -> Unit {
  override fun invoke(client: BillingClient) {
    module.queryInApp(client, productIds, promise)
  }
}
