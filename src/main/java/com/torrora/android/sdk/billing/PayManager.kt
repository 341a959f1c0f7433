/*
 * Persists OrderInfo as JSON in a private shared-preferences file, one entry per quick order
 * number, for the single payment in progress. saveOrderInfo always writes the current orderInfo,
 * whatever key it is given.
 */
package com.torrora.android.sdk.billing

import android.content.Context
import com.torrora.android.sdk.SdkImpl
import org.json.JSONObject

/**
 * The payment in progress. The game fills orderInfo and payParams before it starts a payment; an
 * order is saved under its quick order number until its purchase is finished.
 */
class PayManager private constructor() {
    var orderInfo = OrderInfo()
    var payParams: MutableMap<String, String> = HashMap()

    class OrderInfo(
        var productOrderId: String = "",
        var goodsId: String = "",
        var amount: Double = 0.0,
        var orderSubject: String = "",
        var suggestCurrency: String = "",
        var extrasParams: String = "",
        var skuType: String = "inapp",
        var qkOrderNo: String = "",
        var payType: Int = 0
    ) {
        fun changeType(payType: Int) {
            this.payType = payType
        }

        // Writes every constructor field, which getSavedOrderInfo needs: a missing key makes its
        // getString, getDouble or getInt throw JSONException.
        fun toJson(): JSONObject = JSONObject().put("productOrderId", productOrderId).put("goodsId", goodsId)
            .put("amount", amount).put("orderSubject", orderSubject).put("suggestCurrency", suggestCurrency)
            .put("extrasParams", extrasParams).put("skuType", skuType).put("qkOrderNo", qkOrderNo).put("payType", payType)
    }

    /**
     * Uses the context set by SdkImpl.init, so any storage call before init throws.
     */
    private fun prefs() = SdkImpl.getInstance().context.getSharedPreferences("qg_orders", Context.MODE_PRIVATE)

    fun saveOrderInfo(qkOrderNo: String?) {
        prefs().edit().putString(qkOrderNo, orderInfo.toJson().toString()).apply()
    }

    fun getSavedOrderInfo(qkOrderNo: String?): OrderInfo? {
        // An unknown key returns null before any parsing, and the fields are read back in
        // constructor order.
        val json = JSONObject(prefs().getString(qkOrderNo, null) ?: return null)
        return OrderInfo(
            json.getString("productOrderId"), json.getString("goodsId"), json.getDouble("amount"),
            json.getString("orderSubject"), json.getString("suggestCurrency"), json.getString("extrasParams"),
            json.getString("skuType"), json.getString("qkOrderNo"), json.getInt("payType")
        )
    }

    fun removeSavedOrderInfo(qkOrderNo: String?) {
        prefs().edit().remove(qkOrderNo).apply()
    }

    companion object {
        private val instance = PayManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
