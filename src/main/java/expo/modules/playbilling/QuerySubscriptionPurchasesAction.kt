/*
 * Queries the user's subscription purchases on the billing client it is invoked with and sends the
 * answer to a listener that resolves the promise with purchase maps or rejects it.
 */
package expo.modules.playbilling

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryPurchasesParams
import expo.modules.kotlin.Promise

internal class QuerySubscriptionPurchasesAction(
  private val promise: Promise,
  private val module: ExpoPlayBillingModule
) : (BillingClient) -> Unit {
  override fun invoke(client: BillingClient) {
    // Only subscription purchases reach the listener.
    val queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
    client.queryPurchasesAsync(queryPurchasesParams, SubscriptionPurchasesListener(promise, module))
  }
}
