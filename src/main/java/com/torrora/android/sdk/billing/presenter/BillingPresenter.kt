/*
 * Sends the purchase screen's server requests through OrderManager and turns their answers into
 * BillingView calls. The view itself is the OrderCallback that receives createOrder's result.
 */
package com.torrora.android.sdk.billing.presenter

import com.android.billingclient.api.Purchase
import com.torrora.android.sdk.billing.PayManager
import com.torrora.android.sdk.http.RequestCallback
import com.torrora.android.sdk.http.RequestError
import com.torrora.android.sdk.order.OrderManager
import org.json.JSONObject

/**
 * The billing screen's server side: creates the order and has the server verify the purchase.
 * Tags tell the server how to verify it.
 */
class BillingPresenter(private val view: BillingView) {
    /**
     * The list only grows, so each submit sends every tag added so far, joined with commas, e.g.
     * "a,b".
     */
    private val tags = ArrayList<String>()

    interface BillingView : OrderManager.OrderCallback {
        fun verifyPurchase(purchase: Purchase)

        fun onVerifyPurchaseFail(purchase: Purchase, responseError: RequestError)

        fun onBillingCancelled()
    }

    fun addTag(tag: String) {
        tags.add(tag)
    }

    fun createOrder(orderInfo: PayManager.OrderInfo, payParams: Map<String, String>) =
        OrderManager.createOrder(orderInfo, payParams, view)

    fun submitPurchase(purchase: Purchase) {
        // Built on purchaseJson, so the order number comes from the purchase's profile id.
        val body = OrderManager.purchaseJson(purchase).put("tags", tags.joinToString(","))
        OrderManager.post("${OrderManager.ORDERS_URL}/verify", body, object : RequestCallback<JSONObject> {
            // When the server accepts the purchase, it goes back to the view to be confirmed with
            // Play.
            override fun onSuccess(result: JSONObject) = view.verifyPurchase(purchase)

            override fun onFailed(error: RequestError) = view.onVerifyPurchaseFail(purchase, error)
        })
    }
}
