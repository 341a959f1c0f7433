/*
 * Wraps one Play Billing client for a purchase screen. startConnection must run first, because
 * every other method uses the client it builds. A details query then caches the product or SKU
 * details that launchPurchase needs. The outcome of a launched flow returns through the client's
 * listener to the callback given to the last launchPurchase.
 */
package com.torrora.android.sdk.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.torrora.android.sdk.order.OrderManager

/**
 * The billing screens' link to Google Play Billing. Answers come on the activity's UI thread.
 * Purchases are consumed or acknowledged by the product type last queried.
 */
class BillingHelper {
    interface BillingCallback {
        fun onReady()

        fun onError(msg: String)
    }

    interface PurchaseCallback {
        fun onPurchased(purchase: Purchase)

        fun onError(msg: String)

        fun onCancelled()
    }

    private lateinit var client: BillingClient
    /**
     * Only the last launchPurchase callback is kept; purchase updates that arrive while it is null
     * are dropped.
     */
    private var purchaseCallback: PurchaseCallback? = null
    private var productType = ProductType.INAPP
    /**
     * Both caches are keyed by the requested id, and launchPurchase uses a product-details entry
     * before a SKU entry for the same id.
     */
    private val productDetails = HashMap<String, ProductDetails>()
    private val skuDetails = HashMap<String, SkuDetails>()

    private fun ok(result: BillingResult) = result.responseCode == BillingResponseCode.OK

    /**
     * Maps the flag to a product type and stores it as a side effect. For example, isInApp false
     * gives SUBS, which makes a later confirmPurchase acknowledge instead of consume.
     */
    private fun type(isInApp: Boolean) = (if (isInApp) ProductType.INAPP else ProductType.SUBS).also { productType = it }

    fun startConnection(activity: Activity, callback: BillingCallback) {
        // Pending purchases are enabled on the builder, and the listener moves to the UI thread
        // before onPurchasesUpdated reads purchaseCallback.
        client = BillingClient.newBuilder(activity).enablePendingPurchases().setListener { result, purchases ->
            activity.runOnUiThread { onPurchasesUpdated(result, purchases) }
        }.build()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) = activity.runOnUiThread {
                if (ok(result)) callback.onReady() else callback.onError(result.debugMessage)
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    fun queryPurchases(activity: Activity, isInApp: Boolean, callback: (Boolean, List<Purchase>, String) -> Unit) {
        val params = QueryPurchasesParams.newBuilder().setProductType(type(isInApp)).build()
        client.queryPurchasesAsync(params) { result, purchases ->
            activity.runOnUiThread { callback(ok(result), purchases, result.debugMessage) }
        }
    }

    fun checkProductDetailsSupport(context: Context, callback: (Boolean) -> Unit) {
        // Answers at once on the calling thread, unlike the query methods, from the connected
        // client's feature check.
        callback(ok(client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)))
    }

    fun queryProductDetails(
        activity: Activity, productId: String, isInApp: Boolean, callback: (Boolean, ProductDetails?, String) -> Unit
    ) {
        val product = QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(type(isInApp)).build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        client.queryProductDetailsAsync(params) { result, list ->
            val details = list.firstOrNull { it.productId == productId }
            details?.let { productDetails[productId] = it }
            activity.runOnUiThread { callback(details != null, details, result.debugMessage.ifEmpty { "$productId not found" }) }
        }
    }

    /** For a Play Store without product details. */
    fun querySkuDetails(activity: Activity, skuId: String, isInApp: Boolean, callback: (Boolean, String) -> Unit) {
        val params = SkuDetailsParams.newBuilder().setSkusList(listOf(skuId)).setType(type(isInApp)).build()
        client.querySkuDetailsAsync(params) { result, list ->
            val details = list?.firstOrNull { it.sku == skuId }
            details?.let { skuDetails[skuId] = it }
            activity.runOnUiThread { callback(details != null, result.debugMessage.ifEmpty { "$skuId not found" }) }
        }
    }

    /** The purchase carries the player's uid as account id and the quick order number as profile id. */
    fun launchPurchase(activity: Activity, skuID: String, accountId: String, profileId: String, callback: PurchaseCallback) {
        purchaseCallback = callback
        // These ids come back on the Purchase's account identifiers, where purchaseJson reads the
        // profile id as the order number.
        val builder = BillingFlowParams.newBuilder().setObfuscatedAccountId(accountId).setObfuscatedProfileId(profileId)
        val details = productDetails[skuID]
        val sku = skuDetails[skuID]
        if (details != null) {
            val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
            // Only subscription details carry offers, and the first offer's token is used; in-app
            // details skip this step.
            details.subscriptionOfferDetails?.firstOrNull()?.let { params.setOfferToken(it.offerToken) }
            builder.setProductDetailsParamsList(listOf(params.build()))
        } else if (sku != null) {
            builder.setSkuDetails(sku)
        } else {
            // Nothing was cached for this id, so no flow is launched and the error goes to the
            // callback at once.
            return callback.onError("$skuID has no details")
        }
        val result = client.launchBillingFlow(activity, builder.build())
        // Only a failure to launch is reported here; the outcome of a launched flow arrives later
        // through onPurchasesUpdated.
        if (!ok(result)) callback.onError(result.debugMessage)
    }

    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        val callback = purchaseCallback ?: return
        // Only a purchase already in the PURCHASED state counts; pending ones are passed over.
        val purchase = purchases?.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        when {
            ok(result) && purchase != null -> callback.onPurchased(purchase)
            // An OK result with no purchased entry, such as a pending-only update, is reported as
            // a cancel, the same as USER_CANCELED. Any other code is an error.
            ok(result) || result.responseCode == BillingResponseCode.USER_CANCELED -> callback.onCancelled()
            else -> callback.onError(result.debugMessage)
        }
    }

    /** Consumes an in-app purchase, or acknowledges a subscription. */
    fun confirmPurchase(activity: Activity, purchase: Purchase, callback: (Boolean, String) -> Unit) {
        val done = { result: BillingResult -> activity.runOnUiThread { callback(ok(result), result.debugMessage) } }
        // The query for this product must be the latest one before confirming, because a query of
        // the other type in between switches this branch.
        if (productType == ProductType.INAPP) {
            client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { result, _ ->
                done(result)
            }
        } else if (purchase.isAcknowledged) {
            // An already acknowledged subscription succeeds at once, on the calling thread, with
            // an empty message.
            callback(true, "")
        } else {
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            client.acknowledgePurchase(params) { result -> done(result) }
        }
    }

    fun reportVerifyError(context: Context, purchase: Purchase, errorId: Int) {
        // Reuses the purchase body and adds the server's error id; the answer only reaches the
        // log.
        val body = OrderManager.purchaseJson(purchase).put("errorId", errorId)
        OrderManager.post("${OrderManager.ORDERS_URL}/verify-error", body, OrderManager.LogCallback("report verify error"))
    }

    fun release() {
        client.endConnection()
    }
}
