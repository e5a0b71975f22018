/*
 * Handles the answer to an in-app purchase query: a result other than OK rejects, while OK first
 * adds the product ids of every returned purchase to the module's inAppIds and then resolves with
 * one purchaseMap per purchase.
 */
package expo.modules.playbilling

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import expo.modules.kotlin.Promise

internal class InAppPurchasesListener(
  private val promise: Promise,
  private val module: ExpoPlayBillingModule
) : PurchasesResponseListener {
  override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>) {
    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
      promise.reject(module.codeFor(billingResult), module.messageFor(billingResult), null)
      return
    }
    // Remember the product ids of owned in-app purchases
    synchronized(module.inAppIds) {
      for (purchase in purchases) {
        module.inAppIds.addAll(purchase.products)
      }
    }
    // The list is sized to the purchase count, and an empty purchase list resolves with an empty
    // list.
    val purchaseMaps = ArrayList<Map<String, Any?>>(purchases.size)
    for (purchase in purchases) {
      purchaseMaps.add(module.purchaseMap(purchase))
    }
    promise.resolve(purchaseMaps)
  }
}
