/*
 * Runs one purchase from start to finish: connect, query the SKU, create the server order, launch
 * the Play flow, have the server verify the result, then consume or acknowledge it and report the
 * payment. Each step's callback starts the next one. Every ending reports to the game's
 * PayListener and finishes the activity.
 */
package com.torrora.android.sdk.pay.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.android.billingclient.api.Purchase
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SdkImpl
import com.torrora.android.sdk.billing.BillingHelper
import com.torrora.android.sdk.billing.PayManager
import com.torrora.android.sdk.billing.presenter.BillingPresenter
import com.torrora.android.sdk.data.SDKDataManager
import com.torrora.android.sdk.http.RequestError
import com.torrora.android.sdk.mvp.MvpBaseActivity
import com.torrora.android.sdk.upload.PaymentUploader

/**
 * The purchase on the SkuDetails API, for a Play Store that does not support product details.
 */
class GoogleBillingV4Activity : MvpBaseActivity<BillingPresenter>(), BillingPresenter.BillingView {

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, GoogleBillingV4Activity::class.java))
        }
    }

    private val billingHelper = BillingHelper()
    /**
     * Read through PayManager on each access, so this screen edits the shared order in place.
     */
    private val orderInfo get() = PayManager.getInstance().orderInfo
    /**
     * True until launchPurchase has been called; after that, cancelling the loading dialog shown
     * during verification no longer reports a cancel.
     */
    private var awaitingPurchase = true

    override fun createPresenter() = BillingPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qg_activity_main)
        showLoading("")
        // Sets payType to 30 before the order is created, so the order body carries it.
        orderInfo.changeType(30)
        billingHelper.startConnection(this, object : BillingHelper.BillingCallback {
            override fun onReady() {
                // Any skuType other than subs, e.g. the default inapp, is queried as in-app, which
                // also decides between consume and acknowledge later.
                billingHelper.querySkuDetails(this@GoogleBillingV4Activity, orderInfo.goodsId, "subs" != orderInfo.skuType) { ok, msg ->
                    if (ok) presenter.createOrder(orderInfo, PayManager.getInstance().payParams) else finishWithError(msg)
                }
            }

            override fun onError(msg: String) = finishWithError(msg)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        billingHelper.release()
    }

    override fun startPurchase(skuID: String, obfuscatedAccountId: String) {
        // The second argument holds the server's order number. It is saved under its own key and
        // sent as the flow's profile id, while the player's uid goes as the account id.
        orderInfo.qkOrderNo = obfuscatedAccountId
        hideLoading()
        PayManager.getInstance().saveOrderInfo(obfuscatedAccountId)
        val uid = SDKDataManager.getInstance().userData?.uid ?: ""
        billingHelper.launchPurchase(this, skuID, uid, obfuscatedAccountId, object : BillingHelper.PurchaseCallback {
            override fun onPurchased(purchase: Purchase) {
                showLoading("")
                presenter.submitPurchase(purchase)
            }

            override fun onError(msg: String) = finishWithError(msg)

            override fun onCancelled() = cancelPayment()
        })
        awaitingPurchase = false
    }

    override fun verifyPurchase(purchase: Purchase) {
        billingHelper.confirmPurchase(this, purchase) { success, msg ->
            if (!success) return@confirmPurchase finishWithError(msg)
            PaymentUploader.upload(
                orderInfo.amount.toString(), orderInfo.productOrderId, orderInfo.goodsId, orderInfo.orderSubject,
                orderInfo.suggestCurrency, purchase
            )
            // The saved order is removed only after the purchase is confirmed; every failure path
            // leaves it in preferences.
            PayManager.getInstance().removeSavedOrderInfo(orderInfo.qkOrderNo)
            PaySuccessRunnable.run()
            finish()
        }
    }

    override fun onVerifyPurchaseFail(purchase: Purchase, responseError: RequestError) {
        // Only server errors with an id above 0 are reported back; transport failures carry 0 and
        // are not.
        if (responseError.errorId > 0) billingHelper.reportVerifyError(this, purchase, responseError.errorId)
        showToast(responseError.errorMessage)
        finishWithError(responseError.errorMessage)
    }

    override fun onBillingCancelled() {
        if (awaitingPurchase) cancelPayment()
    }

    private fun cancelPayment() {
        SdkImpl.getInstance().payListener.onPayCancel(orderInfo.productOrderId, orderInfo.qkOrderNo, "cancel")
        finish()
    }

    override fun onCreateOrderFailed(msg: String) {
        showToast(msg)
        finishWithError(msg)
    }

    private fun finishWithError(msg: String) {
        SdkImpl.getInstance().payListener.onPayFailed(orderInfo.productOrderId, orderInfo.qkOrderNo, msg)
        finish()
    }
}
