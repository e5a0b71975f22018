/*
 * Drives the ExpoPlayBilling module through ExpoHost against StandInPlayStore, whose static
 * switches decide whether the service connects and how the next purchase ends. Each test gets a
 * fresh host. tearDown destroys the host and resets both switches. Purchase outcomes arrive as
 * events rather than as the call's answer: buy sets the next state, calls the purchase function,
 * which resolves to null, and waits for the named event. Rejection messages are read as code,
 * colon, text.
 */
package expo.modules.playbilling

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StandInPlayStore
import example.ExpoHost
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ExpoPlayBillingModuleTest {
    /**
     * Filled from module threads while the test thread scans it.
     */
    private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()
    private lateinit var host: ExpoHost

    @Before
    fun setUp() {
        host = ExpoHost.onPhone { _, event, body -> events += event to body }
    }

    @After
    fun tearDown() {
        host.destroy()
        // These fields are static, so a change made in one test would otherwise carry into the
        // next.
        StandInPlayStore.serviceAvailable = true
        StandInPlayStore.nextPurchaseState = null
    }

    private fun call(function: String, vararg args: Any?) = host.call("ExpoPlayBilling", function, args.toList())

    private fun rejected(function: String, vararg args: Any?): ExpoHost.Rejection =
        assertThrows(ExpoHost.Rejection::class.java) { call(function, *args) }

    /**
     * Throws ClassCastException unless the answer is a list whose elements are all maps.
     */
    private fun list(function: String, vararg args: Any?) = (call(function, *args) as List<*>).map { it as Map<*, *> }

    /**
     * Returns the body of the first matching event ever recorded, so a second event of the same
     * name is never the one returned.
     */
    private fun awaitEvent(name: String): Map<String, Any?>? {
        val until = System.currentTimeMillis() + 5_000
        while (true) {
            events.firstOrNull { it.first == name }?.let { return it.second }
            assertTrue("no $name event", System.currentTimeMillis() < until)
            Thread.sleep(20)
        }
    }

    /** Buys [productId] with the next purchase ending [state]; answers the purchase event. */
    private fun buy(state: Int, event: String, function: String, vararg args: Any?): Map<String, Any?>? {
        StandInPlayStore.nextPurchaseState = state
        assertNull(call(function, *args))
        return awaitEvent(event)
    }

    @Test
    fun connectAnswersTrue() {
        assertEquals(true, call("connect"))
    }

    @Test
    fun getSubscriptionsAnswersKnownIdsWithTheMonthlyBasePlanAsPrimaryOffer() {
        // Ids the store doesn't know are left out of the answer rather than failing the call.
        val products = list("getSubscriptions", listOf("pro", "team", "unknown"))
        assertEquals(listOf("pro", "team"), products.map { it["productId"] })
        // pro lists an intro offer on monthly and the annual plan before its monthly base plan.
        assertEquals("monthly", products[0]["basePlanId"])
        assertEquals("£4.99", products[0]["formattedPrice"])
        assertEquals(3, (products[0]["offers"] as List<*>).size)
        // Without a monthly plan the first base plan is primary.
        assertEquals("annual", products[1]["basePlanId"])
        // An empty id list resolves to an empty list.
        assertEquals(emptyList<Any>(), call("getSubscriptions", emptyList<String>()))
    }

    @Test
    fun purchaseOpensTheSheetAndEndsUnpaid() {
        val token = list("getSubscriptions", listOf("pro"))[0]["offerToken"]
        // With no purchase state set, the sheet ends as cancelled, reported through
        // onPurchaseError.
        assertNull(call("purchase", "pro", token))
        assertEquals("cancelled", awaitEvent("onPurchaseError")!!["code"])
        assertEquals("That plan has no offer to buy on Google Play yet.", rejected("purchase", "pro", "").message!!.substringAfter(": "))
        assertEquals("That plan isn't on Google Play right now.", rejected("purchase", "gold", "gold/monthly/base").message!!.substringAfter(": "))
    }

    @Test
    fun purchasesNeedTheAppInTheForeground() {
        host.destroy()
        // A host with no activity makes the app count as not in the foreground. The setUp host is
        // destroyed first so that its module's connection ends.
        host = ExpoHost(RuntimeEnvironment.getApplication(), null) { _, event, body -> events += event to body }
        val foreground = "error: The app isn't in the foreground."
        assertEquals(foreground, rejected("purchase", "pro", "pro/monthly/base").message)
        assertEquals(foreground, rejected("purchaseInApp", "branding").message)
    }

    @Test
    fun aPaidSubscriptionRaisesOnPurchaseAndIsAcknowledged() {
        assertEquals(emptyList<Any>(), call("queryPurchases"))
        // The purchase arrives unacknowledged; after acknowledge with its token, queryPurchases
        // shows it acknowledged.
        val purchase = buy(Purchase.PurchaseState.PURCHASED, "onPurchase", "purchase", "pro", "pro/annual/base")!!
        assertEquals("pro", purchase["productId"])
        assertEquals(false, purchase["acknowledged"])
        assertNull(call("acknowledge", purchase["purchaseToken"]))
        assertEquals(true, list("queryPurchases").single()["acknowledged"])
    }

    @Test
    fun aPendingPaymentRaisesThePendingError() {
        // A pending payment comes as an error event with code pending, and onPurchase is never
        // raised.
        assertEquals("pending", buy(Purchase.PurchaseState.PENDING, "onPurchaseError", "purchase", "pro", "pro/annual/base")!!["code"])
        assertTrue(events.none { it.first == "onPurchase" })
    }

    @Test
    fun acknowledgeAndConsumeRejectEmptyAndUnknownTokens() {
        assertEquals("error: No purchase token to acknowledge.", rejected("acknowledge", "").message)
        assertEquals("error: No purchase token to consume.", rejected("consume", "").message)
        val unknown = "error: Google Play has no record of that purchase."
        assertEquals(unknown, rejected("acknowledge", "no-such-token").message)
        assertEquals(unknown, rejected("consume", "no-such-token").message)
    }

    @Test
    fun getInAppProductsAnswersPricesAndRemembersTheIds() {
        val products = list("getInAppProducts", listOf("branding", "pro"))
        assertEquals(listOf("branding"), products.map { it["productId"] })
        // Micros: 9990000 is 9.99 in the store's currency, answered as a Long.
        assertEquals(9990000L, products[0]["priceAmountMicros"])
        assertTrue("branding" in host.billing.inAppIds)
    }

    @Test
    fun purchaseInAppEndsUnpaidOrRaisesOnInAppPurchase() {
        assertNull(call("purchaseInApp", "branding"))
        assertEquals("cancelled", awaitEvent("onPurchaseError")!!["code"])
        // The sheet ran once before in this test and ended cancelled; this time it ends paid,
        // raising onInAppPurchase, an event not seen before here.
        assertEquals("branding", buy(Purchase.PurchaseState.PURCHASED, "onInAppPurchase", "purchaseInApp", "branding")!!["productId"])
        // pro is a subscription id, so purchaseInApp rejects it.
        assertEquals("That isn't on Google Play right now.", rejected("purchaseInApp", "pro").message!!.substringAfter(": "))
    }

    @Test
    fun queryInAppPurchasesRecordsOwnedIdsAndConsumeReleasesThem() {
        assertEquals(emptyList<Any>(), call("queryInAppPurchases"))
        val token = buy(Purchase.PurchaseState.PURCHASED, "onInAppPurchase", "purchaseInApp", "report_pack_10")!!["purchaseToken"]
        // As after a restart: the module no longer knows the id, the store still holds the purchase.
        host.billing.inAppIds.clear()
        // The query learns the id again from the store's record of the purchase.
        assertEquals(listOf("report_pack_10"), list("queryInAppPurchases").map { it["productId"] })
        assertTrue("report_pack_10" in host.billing.inAppIds)
        assertNull(call("consume", token))
        assertEquals(emptyList<Any>(), call("queryInAppPurchases"))
    }

    @Test
    fun anUnavailableStoreAnswersFalseAndRejectsCalls() {
        StandInPlayStore.serviceAvailable = false
        // connect answers false rather than rejecting; later calls reject with code unavailable.
        assertEquals(false, call("connect"))
        assertEquals("unavailable", rejected("getSubscriptions", listOf("pro")).code)
        assertEquals("unavailable", rejected("queryPurchases").code)
    }

    @Test
    fun onDestroyEndsTheConnection() {
        assertEquals(true, call("connect"))
        // client is a private field, read by reflection so that its state can be checked after
        // destroy.
        val client = ReflectionHelpers.getField<BillingClient>(host.billing, "client")
        host.destroy()
        assertFalse(client.isReady)
        // destroy ends the client's connection and clears the field.
        assertNull(ReflectionHelpers.getField<BillingClient?>(host.billing, "client"))
    }
}
