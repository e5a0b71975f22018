// Stand-in for Play Billing's parameter, result and listener types (the library is on no registry
// here): the members ExpoPlayBillingModule and its helper classes call, and the plain fields the
// stand-in store (BillingClient.kt) reads back.
package com.android.billingclient.api

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class PendingPurchasesParams private constructor() {
    class Builder {
        fun enableOneTimeProducts() = this

        fun build() = PendingPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var productId = ""
            private var productType = ""

            fun setProductId(productId: String) = apply { this.productId = productId }

            fun setProductType(productType: String) = apply { this.productType = productType }

            /**
             * Unset fields stay empty here, while the real Product.Builder.build throws when the
             * product id or type is missing.
             */
            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList = emptyList<Product>()

        fun setProductList(productList: List<Product>) = apply { this.productList = productList }

        /**
         * An empty or mixed-type list builds here; the real builder throws on either.
         */
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var productType = ""

        fun setProductType(productType: String) = apply { this.productType = productType }

        /**
         * An unset type stays empty here and matches no purchase; the real builder throws when the
         * type is not set.
         */
        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** The purchase token that acknowledgePurchase and consumeAsync act on. */
open class TokenParams internal constructor(val purchaseToken: String) {
    open class Builder<P>(private val make: (String) -> P) {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

        /**
         * An unset token stays empty here; the real acknowledge and consume builders throw when it
         * is not set.
         */
        fun build() = make(purchaseToken)
    }
}

class AcknowledgePurchaseParams private constructor(purchaseToken: String) : TokenParams(purchaseToken) {
    companion object {
        @JvmStatic
        fun newBuilder() = Builder(::AcknowledgePurchaseParams)
    }
}

class ConsumeParams private constructor(purchaseToken: String) : TokenParams(purchaseToken) {
    companion object {
        @JvmStatic
        fun newBuilder() = Builder(::ConsumeParams)
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String?) {
        class Builder {
            private var productDetails: ProductDetails? = null
            private var offerToken: String? = null

            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }

            fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }

            fun build() = ProductDetailsParams(requireNotNull(productDetails) { "ProductDetails is required" }, offerToken)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list = emptyList<ProductDetailsParams>()

        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }

        /**
         * An empty list builds here and launchBillingFlow answers DEVELOPER_ERROR; the real
         * builder throws when no product is given.
         */
        fun build() = BillingFlowParams(list)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ProductDetails internal constructor(
    val productId: String,
    val productType: String,
    val title: String,
    val name: String,
    val description: String,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
) {
    class SubscriptionOfferDetails internal constructor(
        val basePlanId: String,
        val offerId: String?,
        val offerToken: String,
        val pricingPhases: PricingPhases,
    )

    class PricingPhases internal constructor(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase internal constructor(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
        val billingPeriod: String,
    )

    class OneTimePurchaseOfferDetails internal constructor(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
    )
}

data class UnfetchedProduct(val productId: String, val productType: String)

class QueryProductDetailsResult internal constructor(
    val productDetailsList: List<ProductDetails>,
    val unfetchedProductList: List<UnfetchedProduct>,
)

class Purchase internal constructor(
    val products: List<String>,
    val purchaseToken: String,
    val purchaseState: Int,
    val orderId: String?,
    val isAutoRenewing: Boolean,
    internal val productType: String,
) {
    var isAcknowledged = false
        internal set

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, result: QueryProductDetailsResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}
