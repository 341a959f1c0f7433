/*
 * Reports success to the SDK pay listener using whatever order PayManager holds when it runs; it
 * is posted to the UI thread after a confirmed purchase.
 */
package com.torrora.android.sdk.pay.view

import com.torrora.android.sdk.SdkImpl
import com.torrora.android.sdk.billing.PayManager

internal object PaySuccessRunnable : Runnable {
    override fun run() {
        val orderInfo = PayManager.getInstance().orderInfo
        SdkImpl.getInstance().payListener.onPaySuccess(
            orderInfo.productOrderId,
            orderInfo.qkOrderNo,
            orderInfo.goodsId,
            orderInfo.extrasParams
        )
    }
}
