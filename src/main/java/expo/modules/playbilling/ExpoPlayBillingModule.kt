/*
 * Bridges Google Play Billing to JavaScript as an Expo module. Every async function except connect
 * goes through withReadyClient, which builds the single client lazily. When the client is not
 * ready, the call waits in connectInternal's queue so that concurrent callers share one
 * startConnection. Product queries fill productCache, which the purchase launchers read before
 * asking Play again. The ids recorded by getInAppProducts and purchaseInApp decide which event a
 * finished purchase raises. The outcome of a purchase reaches JS through the purchasesUpdated
 * listener's events, not through the launch promise, and failures carry a code from codeFor and a
 * customer message from messageFor.
 */
package expo.modules.playbilling

import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.ConcurrentHashMap

/**
 * Google Play Billing bridge for subscriptions and one-time in-app products.
 */
class ExpoPlayBillingModule : Module() {

    /**
     * The one BillingClient this module builds. obtainClient creates it on first need, and
     * OnDestroy resets it to null so that a later call builds a fresh one.
     */
    private var client: BillingClient? = null
    /**
     * Callbacks waiting for the startConnection in flight. Access is guarded by synchronizing on
     * this list, and flushConnects empties it all at once with the setup result.
     */
    private val pendingConnects = mutableListOf<(Boolean) -> Unit>()
    /**
     * True from the first queued connect until flushConnects. It is read and written only while
     * holding the pendingConnects lock, so only the first waiter starts a connection.
     */
    private var connecting = false
    /**
     * ProductDetails by product id, filled by both query paths and read by the purchase launchers,
     * so a purchase after a listing skips a second Play query. It is a concurrent map so that
     * query callbacks and purchase calls can use it without an extra lock.
     */
    private val productCache = ConcurrentHashMap<String, ProductDetails>()

    /**
     * Product ids the app has requested as **in-app (one-time)** items.
     * The purchase listener uses this to decide on the `onInAppPurchase`
     * event — the Billing Library doesn't say on the purchase itself whether
     * a product is a subscription or a one-time product.
     */
    internal val inAppIds = HashSet<String>()

    /**
     * Receives the result of every launched buy flow. A non-OK result, including a user cancel
     * that codeFor codes as cancelled, becomes a single onPurchaseError. Otherwise each purchase
     * is handled by its state, and if none was PURCHASED, one onPurchaseError tells JS whether a
     * pending payment or nothing at all came back.
     */
    private val purchasesUpdated = PurchasesUpdatedListener { billingResult, purchases ->
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            sendEvent("onPurchaseError", errorMap(billingResult))
            return@PurchasesUpdatedListener
        }
        // An OK result with null purchases is treated as an empty list, which leads to the
        // no-purchase error below.
        val list = purchases ?: emptyList()
        var sent = 0
        // Counts PENDING purchases so that, when nothing was granted, the error below can say the
        // payment is pending instead of missing.
        var pending = 0
        for (purchase in list) {
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    // Route by whether the product was requested as a one-
                    // time in-app item or a subscription.
                    val isInApp = purchase.products.any { pid ->
                        synchronized(inAppIds) { inAppIds.contains(pid) }
                    }
                    // A purchase counts as in-app if any of its product ids was registered by
                    // getInAppProducts or purchaseInApp. For example, products [coins_100] after
                    // getInAppProducts([coins_100]) emits onInAppPurchase, while an unregistered
                    // subscription id emits onPurchase. The lookup locks inAppIds because the JS
                    // functions add to it.
                    sendEvent(
                        if (isInApp) "onInAppPurchase" else "onPurchase",
                        purchaseMap(purchase)
                    )
                    sent++
                }
                // A started-but-not-cleared payment — not a grant. Surface
                // it as an in-between state instead of a silent drop.
                Purchase.PurchaseState.PENDING -> {
                    Log.i(TAG, "purchase ${purchase.products} is PENDING — not granted; Play will deliver it later")
                    pending++
                }
                else -> {
                    Log.i(TAG, "purchase ${purchase.products} in state ${purchase.purchaseState} — ignored")
                }
            }
        }
        // Runs only when this batch granted nothing. One PURCHASED plus one PENDING gives sent 1,
        // so no error is sent. Only PENDING purchases send code pending. An empty list, or
        // purchases only in other states, sends code error.
        if (sent == 0) {
            if (pending > 0) {
                sendEvent(
                    "onPurchaseError",
                    mapOf(
                        "code" to "pending",
                        "message" to "Your payment is pending with Google Play. Your plan unlocks as soon as it goes through."
                    )
                )
            } else {
                sendEvent(
                    "onPurchaseError",
                    mapOf(
                        "code" to "error",
                        "message" to "Google Play didn't report a purchase. If you were charged, use Restore purchases."
                    )
                )
            }
        }
    }

    /**
     * Declares the JS-visible name, the three events and the async functions. Store calls route
     * through withReadyClient, so a client that cannot be built or connected rejects with code
     * unavailable before any billing call runs.
     */
    override fun definition() = ModuleDefinition {
        Name("ExpoPlayBilling")

        Events("onPurchase", "onPurchaseError", "onInAppPurchase")

        // Establish the BillingClient connection and resolve whether the
        // store is usable. Resolves false (never rejects) so JS can branch
        // on a dead/absent store.
        AsyncFunction("connect") { promise: Promise ->
            try {
                // The callback may run later from flushConnects, once setup reports. It runs right
                // away when the client is already ready or cannot be built.
                connectInternal { ok -> promise.resolve(ok) }
            } catch (t: Throwable) {
                Log.w(TAG, "connect failed: ${t.message}")
                // Reached only if something in connectInternal throws outside its own catches;
                // connect still resolves false instead of rejecting.
                promise.resolve(false)
            }
        }

        // Query the given subscription product ids.
        AsyncFunction("getSubscriptions") { productIds: List<String>, promise: Promise ->
            withReadyClient(promise) { c ->
                querySubscriptions(c, productIds, promise)
            }
        }

        // Launch the Play purchase sheet for a product.
        AsyncFunction("purchase") { productId: String, offerToken: String, promise: Promise ->
            withReadyClient(promise) { c ->
                launchPurchase(c, productId, offerToken, promise)
            }
        }

        // Current subscription purchases (the "Restore purchases" path),
        // as the same per-purchase maps onPurchase carries.
        AsyncFunction("queryPurchases") { promise: Promise ->
            withReadyClient(promise) { c ->
                c.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                ) { billingResult, purchases ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Resolves with maps in purchaseMap shape, the same payload onPurchase
                        // carries, so JS can treat restored and new subscriptions alike. An empty
                        // list means no current subscription purchases.
                        promise.resolve(purchases.map { purchaseMap(it) })
                    } else {
                        // Rejects with the code and message pair from codeFor and messageFor, so
                        // JS sees cancelled, unavailable or error as with every other billing
                        // failure.
                        promise.reject(codeFor(billingResult), messageFor(billingResult), null)
                    }
                }
            }
        }

        // Acknowledge a purchase by its token.
        AsyncFunction("acknowledge") { purchaseToken: String, promise: Promise ->
            withReadyClient(promise, AcknowledgePurchaseAction(purchaseToken, promise, this@ExpoPlayBillingModule))
        }

        // ── One-time products ─────────────────────────────────────

        // Query one-time products and remember their ids as in-app items.
        AsyncFunction("getInAppProducts") { productIds: List<String>, promise: Promise ->
            synchronized(inAppIds) { inAppIds.addAll(productIds) }
            // The ids are recorded before the connection and the query, so a later purchase of
            // them is routed as in-app even if this query fails.
            withReadyClient(promise) { c -> queryInApp(c, productIds, promise) }
        }

        // Launch the Play purchase sheet for a one-time product.
        AsyncFunction("purchaseInApp") { productId: String, promise: Promise ->
            synchronized(inAppIds) { inAppIds.add(productId) }
            // Recording the id first means that when purchasesUpdated fires after the sheet
            // closes, it already finds the id in inAppIds.
            withReadyClient(promise) { c -> launchInAppPurchase(c, productId, promise) }
        }

        // Current **one-time** purchases. A separate query from
        // `queryPurchases` because Play scopes a purchase query to a single
        // product type.
        AsyncFunction("queryInAppPurchases") { promise: Promise ->
            withReadyClient(promise, QueryInAppPurchasesAction(promise, this@ExpoPlayBillingModule))
        }

        // Consume a one-time purchase so it can be bought again.
        AsyncFunction("consume") { purchaseToken: String, promise: Promise ->
            withReadyClient(promise, ConsumePurchaseAction(purchaseToken, promise, this@ExpoPlayBillingModule))
        }

        // Ends the Play connection and drops both the client and the cached details. A later call
        // builds a new client through obtainClient and refetches details.
        OnDestroy {
            try { client?.endConnection() } catch (t: Throwable) {
                Log.w(TAG, "endConnection: ${t.message}")
            }
            client = null
            productCache.clear()
        }
    }

    // ── Connection ───────────────────────────────────────────────

    private fun obtainClient(): BillingClient {
        // Returns the existing client whether or not it is connected. Callers handle readiness
        // through isReady and connectInternal.
        client?.let { return it }
        // Without a React context this throws. connectInternal turns that into false, and
        // withReadyClient turns it into an unavailable rejection.
        val ctx = appContext.reactContext?.applicationContext
            ?: throw IllegalStateException("No application context")
        // Installs purchasesUpdated as the listener, so every buy flow this client launches
        // reports back through that single callback.
        val built = BillingClient.newBuilder(ctx)
            .setListener(purchasesUpdated)
            // Allow pending purchases for one-time products.
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .enableAutoServiceReconnection()
            .build()
        client = built
        return built
    }

    /**
     * Hands cb whether the client is usable. It gives false if the client cannot be built and true
     * at once if it is already ready. Otherwise cb gets the setup result shared by all callers
     * queued while one startConnection is in flight.
     */
    private fun connectInternal(cb: (Boolean) -> Unit) {
        val c = try {
            obtainClient()
        } catch (t: Throwable) {
            Log.w(TAG, "BillingClient unavailable: ${t.message}")
            cb(false)
            return
        }
        if (c.isReady) {
            cb(true)
            return
        }
        // Coalesce concurrent connects so we only start the client once.
        synchronized(pendingConnects) {
            // Every caller queues first, and only the one that finds connecting false goes on to
            // start the connection. For example, three connect calls before setup finishes add
            // three callbacks and start one connection, and all three get the same result.
            pendingConnects.add(cb)
            if (connecting) return
            connecting = true
        }
        try {
            c.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // Only an OK setup code counts as connected. Any other code is logged with its
                    // debug text and reported to waiters as false.
                    val ok = billingResult.responseCode == BillingClient.BillingResponseCode.OK
                    if (!ok) {
                        Log.w(TAG, "setup failed: ${billingResult.responseCode} ${billingResult.debugMessage}")
                    }
                    flushConnects(ok)
                }

                override fun onBillingServiceDisconnected() {
                    // The next call reconnects; connect() callers waiting
                    // now are told false.
                    Log.i(TAG, "billing service disconnected — next call reconnects")
                    // Also settles callers still waiting if the service drops before setup
                    // finishes. After a flush the list is empty, so a later disconnect notifies no
                    // one.
                    flushConnects(false)
                }
            })
        } catch (t: Throwable) {
            Log.w(TAG, "startConnection threw: ${t.message}")
            // Going through flushConnects clears connecting, so the next call can try
            // startConnection again instead of queuing behind a connection that never started.
            flushConnects(false)
        }
    }

    /**
     * Snapshots and clears the queue and resets connecting under the lock, then runs the callbacks
     * outside it. A callback that starts a new connect can therefore take the lock and queue
     * without deadlock. A throwing callback is logged and does not stop the rest.
     */
    private fun flushConnects(ok: Boolean) {
        val pending = synchronized(pendingConnects) {
            val copy = pendingConnects.toList()
            pendingConnects.clear()
            connecting = false
            copy
        }
        for (cb in pending) {
            try { cb(ok) } catch (t: Throwable) { Log.w(TAG, "connect callback threw: ${t.message}") }
        }
    }

    /** Run a billing operation against a connected client, rejecting with
     *  a typed error if the store is unusable. */
    private fun withReadyClient(promise: Promise, block: (BillingClient) -> Unit) {
        // A client that cannot be built rejects at once with unavailable and the thrown cause.
        val c = try {
            obtainClient()
        } catch (t: Throwable) {
            promise.reject("unavailable", "Google Play billing isn't available on this device.", t)
            return
        }
        // Shared tail for the ready and the connecting paths. A false result rejects with
        // unavailable, and an exception thrown synchronously by block becomes an error rejection
        // with its message.
        fun go(ok: Boolean) {
            if (!ok) {
                promise.reject(
                    "unavailable",
                    "Couldn't connect to Google Play. Check that Google Play is installed and you're signed in, then try again.",
                    null
                )
                return
            }
            try {
                block(c)
            } catch (t: Throwable) {
                Log.w(TAG, "billing call threw: ${t.message}")
                promise.reject("error", t.message ?: "Google Play reported a problem.", t)
            }
        }
        // A ready client skips the queue. Otherwise block runs once connectInternal reports its
        // result.
        if (c.isReady) {
            go(true)
        } else {
            connectInternal { ok -> go(ok) }
        }
    }

    // ── Products ─────────────────────────────────────────────────

    internal fun querySubscriptions(c: BillingClient, productIds: List<String>, promise: Promise) {
        // An empty id list resolves to an empty array without asking Play.
        if (productIds.isEmpty()) {
            promise.resolve(emptyList<Map<String, Any>>())
            return
        }
        val products = productIds.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        }
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build()
        c.queryProductDetailsAsync(params) { billingResult, result ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                promise.reject(codeFor(billingResult), messageFor(billingResult), null)
                return@queryProductDetailsAsync
            }
            // Ids Play could not return are only logged, so the promise still resolves with the
            // products that were found. JS sees a shorter array rather than an error.
            for (missing in result.unfetchedProductList) {
                Log.w(TAG, "product not fetched: $missing")
            }
            for (pd in result.productDetailsList) {
                // Cached by product id for launchPurchase, which reads the cache before querying
                // again.
                productCache[pd.productId] = pd
            }
            promise.resolve(result.productDetailsList.map { productMap(it) })
        }
    }

    /**
     * Chooses the offer whose price and token productMap reports as the product's own. For
     * example, offers [yearly with offer promo, yearly base, monthly base] yield the monthly base;
     * without a monthly base plan the yearly base wins. If every offer carries an offerId, the
     * first one is chosen, and an empty list yields null.
     */
    private fun pickOffer(offers: List<ProductDetails.SubscriptionOfferDetails>): ProductDetails.SubscriptionOfferDetails? {
        // Prefer the preferred base plan without an offer, then any base
        // offer, then anything.
        return offers.firstOrNull {
            it.basePlanId == PREFERRED_BASE_PLAN && it.offerId == null
        } ?: offers.firstOrNull { it.offerId == null }
            ?: offers.firstOrNull()
    }

    private fun productMap(pd: ProductDetails): Map<String, Any?> {
        // A product without subscription offers gives an empty list here. The top-level price,
        // token and base plan below then fall back to empty strings.
        val offers = pd.subscriptionOfferDetails ?: emptyList()
        // Each offer reports only its first pricing phase. An offer that begins with a discounted
        // or free phase therefore shows that phase's price and period rather than a later one.
        val offerList = offers.map { offer ->
            val phase = offer.pricingPhases.pricingPhaseList.firstOrNull()
            mapOf(
                "basePlanId" to offer.basePlanId,
                "offerId" to offer.offerId,
                "offerToken" to offer.offerToken,
                "formattedPrice" to (phase?.formattedPrice ?: ""),
                "priceAmountMicros" to (phase?.priceAmountMicros ?: 0L),
                "priceCurrencyCode" to (phase?.priceCurrencyCode ?: ""),
                "billingPeriod" to (phase?.billingPeriod ?: "")
            )
        }
        // A product with no offers yields an empty offerToken. If JS passes that back to purchase,
        // launchPurchase rejects it.
        val primary = pickOffer(offers)
        val phase = primary?.pricingPhases?.pricingPhaseList?.firstOrNull()
        return mapOf(
            "productId" to pd.productId,
            "title" to pd.title,
            "name" to pd.name,
            "description" to pd.description,
            "formattedPrice" to (phase?.formattedPrice ?: ""),
            "offerToken" to (primary?.offerToken ?: ""),
            "basePlanId" to (primary?.basePlanId ?: ""),
            "offers" to offerList
        )
    }

    // ── Purchase flow ────────────────────────────────────────────

    internal fun launchPurchase(c: BillingClient, productId: String, offerToken: String, promise: Promise) {
        // Subscriptions are bought through an offer token. An empty token, as productMap gives for
        // a product with no offers, is rejected before any Play call.
        if (offerToken.isEmpty()) {
            promise.reject("error", "That plan has no offer to buy on Google Play yet.", null)
            return
        }
        // A cached entry from getSubscriptions or an earlier purchase skips the details query.
        // Otherwise one SUBS query fetches the details and caches them.
        val cached = productCache[productId]
        if (cached != null) {
            launchFlow(c, cached, offerToken, promise)
            return
        }
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )
            ).build()
        c.queryProductDetailsAsync(params) { billingResult, result ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                promise.reject(codeFor(billingResult), messageFor(billingResult), null)
                return@queryProductDetailsAsync
            }
            // Matches by id rather than taking the first result. A missing product rejects with an
            // error instead of launching a flow.
            val pd = result.productDetailsList.firstOrNull { it.productId == productId }
            if (pd == null) {
                promise.reject("error", "That plan isn't on Google Play right now.", null)
                return@queryProductDetailsAsync
            }
            productCache[productId] = pd
            launchFlow(c, pd, offerToken, promise)
        }
    }

    /**
     * Resolves once the purchase sheet opens, not when the purchase ends. The outcome arrives
     * later through purchasesUpdated as an event.
     */
    private fun launchFlow(c: BillingClient, pd: ProductDetails, offerToken: String, promise: Promise) {
        // The current activity both hosts the sheet and runs the launch on its UI thread. Without
        // one, the promise rejects and nothing is launched.
        val activity = appContext.currentActivity
        if (activity == null) {
            promise.reject("error", "The app isn't in the foreground.", null)
            return
        }
        val detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(pd)
            .setOfferToken(offerToken)
            .build()
        val flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(detailsParams))
            .build()
        // launchBillingFlow must be called on the main thread.
        activity.runOnUiThread {
            try {
                val result = c.launchBillingFlow(activity, flow)
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    promise.resolve(null)
                } else {
                    promise.reject(codeFor(result), messageFor(result), null)
                }
            } catch (t: Throwable) {
                Log.w(TAG, "launchBillingFlow threw: ${t.message}")
                promise.reject("error", t.message ?: "Couldn't open Google Play.", t)
            }
        }
    }

    // ── One-time products ─────────────────────────────────────────

    private fun inAppQuery(productIds: List<String>): QueryProductDetailsParams {
        // Builds an INAPP details query for the given ids, shared by queryInApp and
        // launchInAppPurchase.
        val products = productIds.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        }
        return QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build()
    }

    internal fun queryInApp(c: BillingClient, productIds: List<String>, promise: Promise) {
        // Same shortcut as querySubscriptions: an empty list resolves to an empty array.
        if (productIds.isEmpty()) {
            promise.resolve(emptyList<Map<String, Any>>())
            return
        }
        c.queryProductDetailsAsync(inAppQuery(productIds)) { billingResult, result ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                promise.reject(codeFor(billingResult), messageFor(billingResult), null)
                return@queryProductDetailsAsync
            }
            for (missing in result.unfetchedProductList) {
                Log.w(TAG, "in-app product not fetched: $missing")
            }
            for (pd in result.productDetailsList) {
                // Shares productCache with subscriptions, keyed only by product id.
                // launchInAppPurchase checks the cached entry's type before reusing it.
                productCache[pd.productId] = pd
            }
            promise.resolve(
                result.productDetailsList.map { pd ->
                    val offer = pd.oneTimePurchaseOfferDetails
                    // Prices come from the one-time offer, and a product without one reports empty
                    // price strings and 0 micros. Micros are millionths of the currency unit, so
                    // 990000 means 0.99.
                    mapOf(
                        "productId" to pd.productId,
                        "title" to pd.title,
                        "name" to pd.name,
                        "description" to pd.description,
                        "formattedPrice" to (offer?.formattedPrice ?: ""),
                        "priceAmountMicros" to (offer?.priceAmountMicros ?: 0L),
                        "priceCurrencyCode" to (offer?.priceCurrencyCode ?: "")
                    )
                }
            )
        }
    }

    internal fun launchInAppPurchase(c: BillingClient, productId: String, promise: Promise) {
        val cached = productCache[productId]
        // Only a cached INAPP entry is reused. An entry of another type falls through to a fresh
        // INAPP query, whose result then replaces it under the same id.
        if (cached != null && cached.productType == BillingClient.ProductType.INAPP) {
            launchInAppFlow(cached, promise)
            return
        }
        c.queryProductDetailsAsync(inAppQuery(listOf(productId))) { billingResult, result ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                promise.reject(codeFor(billingResult), messageFor(billingResult), null)
                return@queryProductDetailsAsync
            }
            val pd = result.productDetailsList.firstOrNull { it.productId == productId }
            if (pd == null) {
                promise.reject("error", "That isn't on Google Play right now.", null)
                // A product absent from the result rejects instead of launching, even when Play
                // answered OK.
                return@queryProductDetailsAsync
            }
            productCache[productId] = pd
            launchInAppFlow(pd, promise)
        }
    }

    /**
     * Reads the module's client instead of taking one as an argument. If OnDestroy cleared it
     * between the query and this call, the promise rejects with the same message as a missing
     * activity.
     */
    private fun launchInAppFlow(pd: ProductDetails, promise: Promise) {
        val c = client
        val activity = appContext.currentActivity
        if (c == null || activity == null) {
            promise.reject("error", "The app isn't in the foreground.", null)
            return
        }
        // A one-time product's buy flow is `launchBillingFlow` too, but
        // with no `setOfferToken`: only subscriptions carry an offer token.
        val flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(pd)
                        .build()
                )
            ).build()
        // As in launchFlow, resolving only means the sheet opened. The grant arrives as
        // onInAppPurchase, because the id is already in inAppIds.
        activity.runOnUiThread {
            try {
                val result = c.launchBillingFlow(activity, flow)
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    promise.resolve(null)
                } else {
                    promise.reject(codeFor(result), messageFor(result), null)
                }
            } catch (t: Throwable) {
                Log.w(TAG, "launchBillingFlow (in-app) threw: ${t.message}")
                promise.reject("error", t.message ?: "Couldn't open Google Play.", t)
            }
        }
    }

    // ── Mapping ──────────────────────────────────────────────────

    internal fun purchaseMap(p: Purchase): Map<String, Any?> {
        // productId is the first of the purchase's products, or an empty string when there are
        // none. purchaseState is passed as Play's raw integer, not a name.
        return mapOf(
            "productId" to (p.products.firstOrNull() ?: ""),
            "products" to p.products,
            "purchaseToken" to p.purchaseToken,
            "acknowledged" to p.isAcknowledged,
            "purchaseState" to p.purchaseState,
            "orderId" to p.orderId,
            "autoRenewing" to p.isAutoRenewing
        )
    }

    /**
     * Payload of onPurchaseError for a failed buy flow. It holds the typed code and customer
     * message plus Play's raw code and debug text.
     */
    private fun errorMap(r: BillingResult): Map<String, Any?> {
        return mapOf(
            "code" to codeFor(r),
            "message" to messageFor(r),
            "responseCode" to r.responseCode,
            "debugMessage" to r.debugMessage
        )
    }

    /** Map a BillingResult response code onto our typed error code. */
    internal fun codeFor(r: BillingResult): String = when (r.responseCode) {
        // USER_CANCELED gets its own code so JS can tell a dismissed sheet from a failure.
        BillingClient.BillingResponseCode.USER_CANCELED -> "cancelled"
        // Store and connection problems share unavailable, the same code withReadyClient uses when
        // it cannot connect. Every other code, including ITEM_ALREADY_OWNED and DEVELOPER_ERROR,
        // maps to error.
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
        BillingClient.BillingResponseCode.NETWORK_ERROR -> "unavailable"
        else -> "error"
    }

    /** Human, customer-appropriate message for a billing failure. Logs the
     *  raw response code + debug detail so failures stay diagnosable via
     *  logcat (`ExpoPlayBilling`) while the UI shows plain language. */
    internal fun messageFor(r: BillingResult): String {
        // Calling this logs the raw code and detail as a side effect, so every failure mapped here
        // leaves a log line under TAG when Play supplied debug text.
        if (r.debugMessage.isNotEmpty()) {
            Log.i(TAG, "billing result ${r.responseCode}: ${r.debugMessage}")
        }
        // Codes not listed below get a generic message that embeds the raw response code, so the
        // number stays visible to the customer and support.
        return when (r.responseCode) {
            BillingClient.BillingResponseCode.USER_CANCELED -> "Purchase cancelled."
            // The connection to Google Play failed.
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.NETWORK_ERROR,
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ->
                "Couldn't reach Google Play. Check your connection and try again."
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
                "Google Play billing isn't available on this device. Check that Google Play is installed and you're signed in."
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED ->
                "This version of Google Play doesn't support subscriptions. Update Google Play and try again."
            // We asked for a product Play can't find for this app/account.
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE ->
                "That plan isn't available on Google Play right now."
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                "You already have this subscription on Google Play. Use Restore purchases."
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED ->
                "Google Play has no record of that purchase."
            // DEVELOPER_ERROR = the app/setup is misconfigured (product id,
            // signing, billing setup) — actionable by support.
            BillingClient.BillingResponseCode.DEVELOPER_ERROR ->
                "Google Play rejected the request (developer error). Please tell Acmeo support."
            else ->
                "Google Play reported a problem (code ${r.responseCode}). Please try again."
        }
    }

    /**
     * TAG is the logcat tag for every log line in this module. PREFERRED_BASE_PLAN is compared
     * against basePlanId in pickOffer.
     */
    companion object {
        private const val TAG = "ExpoPlayBilling"
        /** Base plan preferred when picking a product's primary offer. */
        private const val PREFERRED_BASE_PLAN = "monthly"
    }
}
