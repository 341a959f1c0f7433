// Stand-in for the Google Play Billing Library, which is not served here: only what BillingHelper
// calls. PlayStoreStandIn is the store behind it; every answer comes on the main looper.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Lists no product, owns nothing, supports product details, and the buyer cancels every purchase,
 * unless a test's own call says otherwise.
 */
object PlayStoreStandIn {
    /** Product id to type ("inapp" or "subs"). */
    val products = HashMap<String, String>()
    val owned = ArrayList<Purchase>()
    val consumed = ArrayList<Purchase>()
    val acknowledged = ArrayList<String>()
    var productDetailsSupported = true
    var nextPurchasePaid = false
    private var tokens = 0

    fun reset() {
        products.clear(); owned.clear(); consumed.clear(); acknowledged.clear()
        productDetailsSupported = true
        nextPurchasePaid = false
    }

    fun newToken() = "token-${++tokens}"
}

private fun answer(block: () -> Unit) = Handler(Looper.getMainLooper()).post(block)

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class AccountIdentifiers(val obfuscatedAccountId: String?, val obfuscatedProfileId: String?)

/**
 * In this stub acknowledgePurchase never changes isAcknowledged, unlike Google Play, where a later
 * purchase query reports the purchase as acknowledged.
 */
class Purchase(
    val products: List<String>,
    val accountIdentifiers: AccountIdentifiers?,
    val isAcknowledged: Boolean = false,
    val isAutoRenewing: Boolean = false,
    val purchaseState: Int = PurchaseState.PURCHASED,
    val purchaseToken: String = PlayStoreStandIn.newToken()
) {
    val orderId = "GPA.$purchaseToken"

    object PurchaseState {
        const val PURCHASED = 1
    }
}

class ProductDetails(val productId: String, val productType: String) {
    val subscriptionOfferDetails = if (productType == BillingClient.ProductType.SUBS) listOf(SubscriptionOfferDetails("$productId-offer")) else null

    class SubscriptionOfferDetails(val offerToken: String)
}

class SkuDetails(val sku: String, val type: String)

/** Builds params that carry one value: a product type, or a purchase token. */
class ValueBuilder<T>(private val make: (String) -> T) {
    private var value = ""
    fun setProductType(type: String) = apply { value = type }
    fun setPurchaseToken(token: String) = apply { value = token }
    fun build() = make(value)
}

class QueryPurchasesParams(val productType: String) {
    companion object {
        fun newBuilder() = ValueBuilder(::QueryPurchasesParams)
    }
}

class QueryProductDetailsParams(val products: List<Product>) {
    class Product(val productId: String, val productType: String) {
        class Builder {
            private var id = ""
            private var type = ""
            fun setProductId(id: String) = apply { this.id = id }
            fun setProductType(type: String) = apply { this.type = type }
            fun build() = Product(id, type)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var products = listOf<Product>()
        fun setProductList(products: List<Product>) = apply { this.products = products }
        fun build() = QueryProductDetailsParams(products)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class SkuDetailsParams(val skus: List<String>, val type: String) {
    class Builder {
        private var skus = listOf<String>()
        private var type = ""
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val productId: String, val accountId: String?, val profileId: String?) {
    class ProductDetailsParams(val productDetails: ProductDetails) {
        class Builder {
            private var details: ProductDetails? = null
            fun setProductDetails(details: ProductDetails) = apply { this.details = details }
            /**
             * The offer token is dropped here, whereas the real params carry it into the
             * subscription purchase.
             */
            fun setOfferToken(token: String) = this
            fun build() = ProductDetailsParams(details!!)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productId = ""
        private var accountId: String? = null
        private var profileId: String? = null
        fun setObfuscatedAccountId(id: String) = apply { accountId = id }
        fun setObfuscatedProfileId(id: String) = apply { profileId = id }
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productId = list[0].productDetails.productId }
        fun setSkuDetails(details: SkuDetails) = apply { productId = details.sku }
        fun build() = BillingFlowParams(productId, accountId, profileId)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class ConsumeParams(val purchaseToken: String) {
    companion object {
        fun newBuilder() = ValueBuilder(::ConsumeParams)
    }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    companion object {
        fun newBuilder() = ValueBuilder(::AcknowledgePurchaseParams)
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)

    fun onBillingServiceDisconnected()
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val FEATURE_NOT_SUPPORTED = -2
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object FeatureType {
        const val PRODUCT_DETAILS = "fff"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Has no effect in this stub; build checks only the listener.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    /**
     * Setup always succeeds in this stub, whereas the real client can report an error code such as
     * BILLING_UNAVAILABLE.
     */
    fun startConnection(listener: BillingClientStateListener) = answer {
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    /**
     * Does nothing here, so later calls still work, unlike the real client, whose calls fail after
     * endConnection.
     */
    fun endConnection() {}

    /**
     * Ignores which feature is asked about and answers from one shared flag, where the real client
     * checks the named feature.
     */
    fun isFeatureSupported(feature: String) = BillingResult(
        if (PlayStoreStandIn.productDetailsSupported) BillingResponseCode.OK else BillingResponseCode.FEATURE_NOT_SUPPORTED
    )

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: (BillingResult, List<Purchase>) -> Unit) = answer {
        listener(BillingResult(BillingResponseCode.OK), PlayStoreStandIn.owned.filter { PlayStoreStandIn.products[it.products[0]] == params.productType })
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: (BillingResult, List<ProductDetails>) -> Unit) = answer {
        val listed = params.products.filter { PlayStoreStandIn.products[it.productId] == it.productType }
        listener(BillingResult(BillingResponseCode.OK), listed.map { ProductDetails(it.productId, it.productType) })
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: (BillingResult, List<SkuDetails>?) -> Unit) = answer {
        val listed = params.skus.filter { PlayStoreStandIn.products[it] == params.type }
        listener(BillingResult(BillingResponseCode.OK), listed.map { SkuDetails(it, params.type) })
    }

    /** The buyer pays only when the test set nextPurchasePaid; the purchase is then owned. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // The activity is ignored and no purchase sheet is shown; the buyer's choice comes only
        // from nextPurchasePaid.
        val paid = PlayStoreStandIn.nextPurchasePaid
        PlayStoreStandIn.nextPurchasePaid = false
        answer {
            if (!paid) listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "cancelled"), null)
            else {
                val ids = AccountIdentifiers(params.accountId, params.profileId)
                val purchase = Purchase(listOf(params.productId), ids, isAutoRenewing = PlayStoreStandIn.products[params.productId] == ProductType.SUBS)
                PlayStoreStandIn.owned.add(purchase)
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun consumeAsync(params: ConsumeParams, listener: (BillingResult, String) -> Unit) = answer {
        val purchase = PlayStoreStandIn.owned.firstOrNull { it.purchaseToken == params.purchaseToken }
        purchase?.let { PlayStoreStandIn.owned.remove(it); PlayStoreStandIn.consumed.add(it) }
        listener(BillingResult(if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken)
    }

    /**
     * Records any token and always answers OK, even if no owned purchase holds that token.
     */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: (BillingResult) -> Unit) = answer {
        PlayStoreStandIn.acknowledged.add(params.purchaseToken)
        listener(BillingResult(BillingResponseCode.OK))
    }

    companion object {
        fun newBuilder(context: Context) = Builder()
    }
}
