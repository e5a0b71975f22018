package expo.modules.playbilling

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryPurchasesParams
import expo.modules.kotlin.Promise

internal class QueryInAppPurchasesAction(
  private val promise: Promise,
  private val module: ExpoPlayBillingModule
) : (BillingClient) -> Unit {
  override fun invoke(client: BillingClient) {
    // Only one-time purchases are asked for. Results go to the listener that records owned ids.
    val queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
    client.queryPurchasesAsync(queryPurchasesParams, InAppPurchasesListener(promise, module))
  }
}
