/*
 * Keeps the SDK's process-wide state in one eagerly built instance. init stores a context and
 * starts the ads library, and the game's PayListener receives each payment's outcome.
 */
package com.torrora.android.sdk

import android.content.Context
import com.torrora.android.sdk.extend.AppLovinAds

/**
 * The SDK's start: the game calls init once, then sets payListener before a payment.
 */
class SdkImpl private constructor() {
    lateinit var context: Context
        private set
    lateinit var payListener: PayListener

    fun init(context: Context) {
        // Only the application context is kept, so a passed activity is not held for the life of
        // the process.
        this.context = context.applicationContext
        AppLovinAds.initialize(this.context)
    }

    interface PayListener {
        fun onPaySuccess(productOrderId: String, qkOrderNo: String, goodsId: String, extrasParams: String)

        fun onPayCancel(productOrderId: String, qkOrderNo: String, msg: String)

        fun onPayFailed(productOrderId: String, qkOrderNo: String, msg: String)
    }

    companion object {
        private val instance = SdkImpl()

        @JvmStatic
        fun getInstance() = instance
    }
}
