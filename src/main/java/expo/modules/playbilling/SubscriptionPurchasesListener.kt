/*
 * Turns the answer to a subscription purchase query into a promise result: an OK response resolves
 * with one purchaseMap per purchase, in the order the billing client returned them.
 */
package expo.modules.playbilling

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import expo.modules.kotlin.Promise

internal class SubscriptionPurchasesListener(
  private val promise: Promise,
  private val module: ExpoPlayBillingModule
) : PurchasesResponseListener {
  override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>) {
    // Any result but OK rejects and skips the purchase list.
    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
      promise.reject(module.codeFor(billingResult), module.messageFor(billingResult), null)
      return
    }
    // Unlike the in-app listener, nothing is recorded on the module here, and an empty purchase
    // list resolves with an empty list.
    val purchaseMaps = ArrayList<Map<String, Any?>>(purchases.size)
    for (purchase in purchases) {
      purchaseMaps.add(module.purchaseMap(purchase))
    }
    promise.resolve(purchaseMaps)
  }
}
