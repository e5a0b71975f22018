// Stand-in for the Play billing service and its client library (neither can be had here): a
// plain store that answers unpaid. Its catalogue is a data file, stubs/play-catalogue.json, or the
// file the setting playbilling.catalogue names. A purchase sheet opens, and the purchase ends
// USER_CANCELED unless a test has set StandInPlayStore.nextPurchaseState.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Controls that only tests set; the program never calls them. */
object StandInPlayStore {
    /** False makes the store unreachable: startConnection answers BILLING_UNAVAILABLE. */
    @Volatile var serviceAvailable = true

    /** How the next purchase ends (a Purchase.PurchaseState); null ends it cancelled, unpaid. */
    @Volatile var nextPurchaseState: Int? = null
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val FEATURE_NOT_SUPPORTED = -2
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
        const val NETWORK_ERROR = 12
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    @Suppress("UNUSED_PARAMETER")
    class Builder internal constructor(context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        /**
         * The params are ignored and build never requires this call, whereas the real build throws
         * unless enablePendingPurchases was called.
         */
        fun enablePendingPurchases(params: PendingPurchasesParams) = this

        fun enableAutoServiceReconnection() = this

        fun build() = BillingClient(requireNotNull(listener) { "A PurchasesUpdatedListener is required" })
    }

    private val catalogue by lazy { loadCatalogue() }
    private val held = mutableListOf<Purchase>()

    @Volatile var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = StandInPlayStore.serviceAvailable
        listener.onBillingSetupFinished(
            if (isReady) ok else BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "stand-in store switched off"),
        )
    }

    fun endConnection() {
        isReady = false
    }

    /**
     * Answers at once on the caller's thread and never checks isReady; the real client answers
     * asynchronously and gives SERVICE_DISCONNECTED when not connected.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val lookedUp = params.productList.map { asked ->
            asked to catalogue.find { it.productId == asked.productId && it.productType == asked.productType }
        }
        val missing = lookedUp.filter { it.second == null }.map { (asked, _) -> UnfetchedProduct(asked.productId, asked.productType) }
        listener.onProductDetailsResponse(ok, QueryProductDetailsResult(lookedUp.mapNotNull { it.second }, missing))
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val item = params.productDetailsParamsList.singleOrNull()
            ?: return BillingResult(BillingResponseCode.DEVELOPER_ERROR, "one product per purchase")
        val pd = item.productDetails
        val offered = pd.subscriptionOfferDetails?.any { it.offerToken == item.offerToken } ?: (item.offerToken == null)
        if (!offered) return BillingResult(BillingResponseCode.DEVELOPER_ERROR, "offer token not of ${pd.productId}")
        val state = StandInPlayStore.nextPurchaseState
        StandInPlayStore.nextPurchaseState = null
        // The sheet is open now; the buyer answers it later, on the main thread.
        Handler(Looper.getMainLooper()).post {
            if (state == null) {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "sheet dismissed"), null)
                return@post
            }
            val purchase = Purchase(
                listOf(pd.productId), UUID.randomUUID().toString(), state, "GPA.${UUID.randomUUID()}",
                pd.productType == ProductType.SUBS, pd.productType,
            )
            synchronized(held) { held += purchase }
            listener.onPurchasesUpdated(ok, listOf(purchase))
        }
        return ok
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        // Returns only unconsumed purchases made through this client object, not all the user owns
        // as the real call does.
        listener.onQueryPurchasesResponse(ok, synchronized(held) { held.filter { it.productType == params.productType } })
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = synchronized(held) { held.find { it.purchaseToken == params.purchaseToken } }
        purchase?.isAcknowledged = true
        listener.onAcknowledgePurchaseResponse(if (purchase != null) ok else notOwned)
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val consumed = synchronized(held) { held.removeIf { it.purchaseToken == params.purchaseToken } }
        listener.onConsumeResponse(if (consumed) ok else notOwned, params.purchaseToken)
    }

    companion object {
        private val ok = BillingResult(BillingResponseCode.OK)
        private val notOwned = BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "no such purchase token")

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)

        private fun loadCatalogue(): List<ProductDetails> {
            val file = File(System.getProperty("playbilling.catalogue") ?: "stubs/play-catalogue.json")
            val root = JSONObject(file.readText())
            return root.getJSONArray(ProductType.SUBS).objects().map { p -> product(p, ProductType.SUBS) } +
                root.getJSONArray(ProductType.INAPP).objects().map { p -> product(p, ProductType.INAPP) }
        }

        private fun product(p: JSONObject, type: String): ProductDetails {
            val id = p.getString("productId")
            val offers = p.optJSONArray("offers")?.objects()?.map { o ->
                val basePlan = o.getString("basePlanId")
                val offerId = o.optString("offerId").ifEmpty { null }
                val phases = o.getJSONArray("phases").objects().map {
                    ProductDetails.PricingPhase(
                        it.getString("formattedPrice"), it.getLong("priceAmountMicros"),
                        it.getString("priceCurrencyCode"), it.getString("billingPeriod"),
                    )
                }
                ProductDetails.SubscriptionOfferDetails(
                    basePlan, offerId, "$id/$basePlan/${offerId ?: "base"}", ProductDetails.PricingPhases(phases),
                )
            }
            val price = p.optJSONObject("price")?.let {
                ProductDetails.OneTimePurchaseOfferDetails(
                    it.getString("formattedPrice"), it.getLong("priceAmountMicros"), it.getString("priceCurrencyCode"),
                )
            }
            return ProductDetails(
                id, type, p.getString("title"), p.getString("name"), p.getString("description"), offers, price,
            )
        }

        private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    }
}
