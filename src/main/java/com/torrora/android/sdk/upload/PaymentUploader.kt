/*
 * Posts the finished purchase to the orders upload endpoint, together with the order's amount,
 * ids, subject and currency. The answer only reaches the log through LogCallback.
 */
package com.torrora.android.sdk.upload

import com.android.billingclient.api.Purchase
import com.torrora.android.sdk.order.OrderManager

/**
 * Reports a finished payment to the game server.
 */
object PaymentUploader {
    fun upload(
        amount: String, productOrderId: String, goodsId: String, orderSubject: String, suggestCurrency: String,
        purchase: Purchase
    ) {
        val body = OrderManager.purchaseJson(purchase).put("amount", amount).put("productOrderId", productOrderId)
            .put("goodsId", goodsId).put("orderSubject", orderSubject).put("suggestCurrency", suggestCurrency)
        OrderManager.post("${OrderManager.ORDERS_URL}/upload", body, OrderManager.LogCallback("upload payment"))
    }
}
