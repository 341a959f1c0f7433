/*
 * post adds the player's uid, the product code, a timestamp in seconds and an MD5 sign to every
 * body, then sends it through HttpClient. It unwraps the server's envelope, so callers see only
 * the data object or a RequestError. createOrder builds the order from OrderInfo and hands the
 * returned order number to the OrderCallback.
 */
package com.torrora.android.sdk.order

import com.android.billingclient.api.Purchase
import com.torrora.android.sdk.billing.PayManager
import com.torrora.android.sdk.data.SDKDataManager
import com.torrora.android.sdk.http.HttpClient
import com.torrora.android.sdk.http.RequestCallback
import com.torrora.android.sdk.http.RequestError
import com.torrora.android.sdk.utils.SdkLogger
import org.json.JSONObject

/**
 * Orders on the game server. Every request is signed for the player; the server answers
 * {"success": true, "data": {...}} or {"success": false, "error": {"id": ..., "message": ...}}.
 */
object OrderManager {
    const val ORDERS_URL = "https://api-gtw.example/pay/v1/public/orders"

    interface OrderCallback {
        fun startPurchase(skuID: String, obfuscatedAccountId: String)

        fun onCreateOrderFailed(msg: String)
    }

    fun createOrder(orderInfo: PayManager.OrderInfo, payParams: Map<String, String>, callback: OrderCallback) {
        val body = orderInfo.toJson().put("payParams", JSONObject(payParams))
        post(ORDERS_URL, body, object : RequestCallback<JSONObject> {
            override fun onSuccess(result: JSONObject) {
                // The order number is read from the data object; an empty or missing one fails the
                // order instead of starting a purchase.
                val qkOrderNo = result.optString("qkOrderNo")
                if (qkOrderNo.isEmpty()) callback.onCreateOrderFailed("no order number")
                else callback.startPurchase(orderInfo.goodsId, qkOrderNo)
            }

            override fun onFailed(error: RequestError) = callback.onCreateOrderFailed(error.errorMessage)
        })
    }

    /**
     * When the purchase has no account identifiers, put with a null value leaves qkOrderNo out of
     * the body.
     */
    fun purchaseJson(purchase: Purchase): JSONObject = JSONObject()
        .put("qkOrderNo", purchase.accountIdentifiers?.obfuscatedProfileId)
        .put("productId", purchase.products[0])
        .put("orderId", purchase.orderId)
        .put("purchaseToken", purchase.purchaseToken)

    fun post(url: String, body: JSONObject, callback: RequestCallback<JSONObject>) {
        val data = SDKDataManager.getInstance()
        val uid = data.userData?.uid ?: ""
        val ts = System.currentTimeMillis() / 1000
        // Adds these fields to the caller's own body object. With uid 42, ts 1000 and product code
        // p1, the signed text is userId=42&ts=1000&p1.
        body.put("uid", uid).put("productCode", data.productCode).put("ts", ts)
            .put("sign", SdkLogger.sign("userId=${uid}&ts=${ts}&${data.productCode}"))
        HttpClient.post(url, body, object : RequestCallback<String> {
            override fun onSuccess(result: String) {
                val json = try {
                    JSONObject(result)
                } catch (e: Exception) {
                    // An answer that is not JSON fails with errorId 0, like a transport failure.
                    return callback.onFailed(RequestError(0, e.toString()))
                }
                val error = json.optJSONObject("error") ?: JSONObject()
                // A missing error object or id gives errorId 0, and a missing message falls back
                // to the raw answer text.
                if (json.optBoolean("success")) callback.onSuccess(json.optJSONObject("data") ?: JSONObject())
                else callback.onFailed(RequestError(error.optInt("id"), error.optString("message", result)))
            }

            override fun onFailed(error: RequestError) = callback.onFailed(error)
        })
    }

    /** For requests whose answer only matters to the log. */
    class LogCallback(private val event: String) : RequestCallback<JSONObject> {
        override fun onSuccess(result: JSONObject) = SdkLogger.log(event, "ok")

        override fun onFailed(error: RequestError) = SdkLogger.log("$event failed", error.errorMessage)
    }
}
