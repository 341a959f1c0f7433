/*
 * Runs one Google Play purchase for the order held in PayManager. On create it connects the
 * billing client and looks for an existing purchased item matching the order's goodsId; if one is
 * found it resumes that purchase, and otherwise it checks product details and asks the presenter
 * to create an order. The presenter answers with startPurchase and an order number, which is
 * stored on the order and saved so that later purchases can be matched back to it. Finished
 * purchases go to the presenter. The verifyPurchase and onVerifyPurchaseFail callbacks then report
 * the result to the SDK pay listener, and every exit ends in finishSafely.
 */
package com.torrora.android.sdk.pay.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.android.billingclient.api.Purchase
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SdkImpl
import com.torrora.android.sdk.billing.BillingHelper
import com.torrora.android.sdk.billing.PayManager
import com.torrora.android.sdk.billing.presenter.BillingPresenter
import com.torrora.android.sdk.utils.SdkLogger
import com.torrora.android.sdk.manager.CallbackRegistry
import com.torrora.android.sdk.data.SDKDataManager
import com.torrora.android.sdk.mvp.MvpBaseActivity
import com.torrora.android.sdk.http.RequestError
import com.torrora.android.sdk.order.OrderManager
import com.torrora.android.sdk.upload.PaymentUploader

/**
 * The google billing implement class which is compatible with Google Play Billing Library V5..
 * do not use this class if lower version library is used.
 */
class GoogleBillingV5Activity : MvpBaseActivity<BillingPresenter>(),
    BillingPresenter.BillingView, OrderManager.OrderCallback {

    companion object {
        private const val TAG = "QGGoogleBillingV5Act"

        fun start(activity: Activity) {
            val intent = Intent(activity, GoogleBillingV5Activity::class.java)
            activity.startActivity(intent)
        }
    }

    /**
     * Hides the loading view first; any exception from that is only printed, so the activity still
     * finishes.
     */
    private fun finishSafely() {
        try {
            hideLoading()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        finish()
    }

    /**
     * Reports a cancel to the pay listener with the current order's ids, then closes.
     */
    private fun cancelPayment() {
        val payResultListener = SdkImpl.getInstance().payListener
        val productOrderId: String = PayManager.getInstance().orderInfo.productOrderId
        payResultListener.onPayCancel(productOrderId, PayManager.getInstance().orderInfo.qkOrderNo, "cancel")
        finishSafely()
    }

    /**
     * If product details are unsupported, the flow moves to GoogleBillingV4Activity and this
     * activity closes. Otherwise, finding the product for goodsId leads to order creation, and a
     * missing product shows the message and fails the payment.
     */
    private fun checkProductDetails() {
        billingHelper.checkProductDetailsSupport(this) { result: Boolean ->
            if (!result) {
                Log.w(TAG, "not support ProductDetail")
                GoogleBillingV4Activity.start(this)
                finishSafely()
                return@checkProductDetailsSupport
            }

            billingHelper.queryProductDetails(
                this,
                PayManager.getInstance().orderInfo.goodsId,
                isInApp
            ) { found: Boolean, _, msg ->
                if (found) {
                    presenter.createOrder(
                        PayManager.getInstance().orderInfo,
                        PayManager.getInstance().payParams
                    )
                } else {
                    // The toast and finish go through the UI thread because this callback may not
                    // run on it.
                    runOnUiThread {
                        showToast(msg)
                        finishWithError(msg)
                    }
                }
            }
        }
    }

    private fun finishWithError(msg: String) {
        Log.d(
            TAG,
            "finishActivityForError: $msg"
        )
        val payResultListener = SdkImpl.getInstance().payListener
        val productOrderId: String = PayManager.getInstance().orderInfo.productOrderId
        payResultListener.onPayFailed(productOrderId, PayManager.getInstance().orderInfo.qkOrderNo, msg)
        finishSafely()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.qg_activity_main)

        // Loading stays visible until startPurchase hides it just before the billing flow opens.
        showLoading("")

        PayManager.getInstance().orderInfo.changeType(30)
        // Any skuType other than "subs" counts as in-app, and that includes a null type.
        isInApp = "subs" != PayManager.getInstance().orderInfo.skuType

        presenter.addTag(if (isInApp) "SIGNATURE-V3" else "SUBSCRIPTIONS-V3")
        if (SDKDataManager.getInstance().productInfo.productConfig
                .isSinglePlayerGame
        ) {
            presenter.addTag("SINGLEPLAYERGAME-V3")
        }
        // Existing purchases are checked before a new one is offered. The first PURCHASED entry
        // whose first product equals goodsId is resumed through handlePurchase, and the scan stops
        // there. If nothing matches, the product-details path runs. A failed query or a connection
        // error fails the payment.
        billingHelper.startConnection(this, object : BillingHelper.BillingCallback {
            override fun onReady() {
                billingHelper.queryPurchases(this@GoogleBillingV5Activity, isInApp) { result, list, msg ->
                    if (result) {
                        val skuId: String = PayManager.getInstance().orderInfo.goodsId
                        for (purchase in list) {
                            if (purchase.products[0] == skuId) {
                                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                    handlePurchase(purchase)
                                    return@queryPurchases
                                }
                            }
                        }
                        checkProductDetails()
                    } else {
                        finishWithError(msg)
                    }
                }
            }

            override fun onError(msg: String) {
                finishWithError(msg)
            }
        })
    }

    /**
     * The billing helper is released only when the activity is destroyed, so it stays usable by
     * every callback until then.
     */
    override fun onDestroy() {
        super.onDestroy()
        billingHelper.release()
    }

    /**
     * Uploads payment info only for purchases tagged with an order number. If the tag equals the
     * current qkOrderNo, all fields come from the current order. If not, for example current A and
     * tag B, the productOrderId comes from the order saved under B when one exists, otherwise from
     * A. Amount, goodsId, subject and currency always come from the current order.
     */
    private fun uploadPayInfo(purchase: Purchase) {
        Log.d(
            TAG,
            "uploadPayInfo"
        )
        if (purchase.accountIdentifiers == null || purchase.accountIdentifiers!!.obfuscatedProfileId.isNullOrEmpty()) {
            return
        }
        val quickOrderNo = purchase.accountIdentifiers!!.obfuscatedProfileId
        try {
            val orderInfo = PayManager.getInstance().orderInfo
            if (orderInfo.qkOrderNo == quickOrderNo) {



                PaymentUploader.upload(
                    orderInfo.amount.toString(),
                    orderInfo.productOrderId,
                    orderInfo.goodsId, orderInfo.orderSubject, orderInfo.suggestCurrency,purchase)
            } else {
                val cachedOrderInfo = PayManager.getInstance().getSavedOrderInfo(quickOrderNo)
                val productOrderId = cachedOrderInfo?.productOrderId ?: orderInfo.productOrderId

                PaymentUploader.upload(
                                    orderInfo.amount.toString(),
                    productOrderId,
                    orderInfo.goodsId, orderInfo.orderSubject, orderInfo.suggestCurrency,purchase)
            }
        } catch (e: Exception) {
            Log.e(
                TAG,
                "uploadPayInfo exception: " + e.message
            )
        } finally {
            // This runs on both the success and exception paths, so the saved entry for this order
            // number is dropped whether or not the upload succeeded.
            PayManager.getInstance().removeSavedOrderInfo(quickOrderNo)
            Log.d(
                TAG,
                "remove sp orderInfo $quickOrderNo"
            )
        }
    }

    override fun createPresenter(): BillingPresenter {
        return BillingPresenter(this)
    }

    /**
     * Owned by this activity and released in onDestroy.
     */
    private val billingHelper: BillingHelper = BillingHelper()

    /**
     * If the purchase carries an order number with a saved order, that order becomes the current
     * one, so later callbacks report its ids. In-app purchases go straight to the presenter. An
     * unacknowledged subscription with a tag is submitted. One without a tag is confirmed
     * directly, reported through onGooglePlaySub, and the payment fails as already owned. An
     * acknowledged subscription continues to product details.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.accountIdentifiers != null && (!TextUtils.isEmpty(
                purchase.accountIdentifiers!!.obfuscatedProfileId
            ))
        ) {
            val quickOrderId: String? = purchase.accountIdentifiers!!.obfuscatedProfileId
            val orderInfo = PayManager.getInstance().getSavedOrderInfo(quickOrderId)
            if (orderInfo != null) {
                PayManager.getInstance().orderInfo = orderInfo
            }
        }
        if (isInApp) {
            presenter.submitPurchase(purchase)
        } else {
            if (!purchase.isAcknowledged) {
                if (purchase.accountIdentifiers != null && (!TextUtils.isEmpty(
                        purchase.accountIdentifiers!!.obfuscatedProfileId
                    ))
                ) {
                    presenter.submitPurchase(purchase)
                    return
                }
                billingHelper.confirmPurchase(
                    this,
                    purchase
                ) { success: Boolean, msg ->
                    CallbackRegistry.instance.sdkCallback.onGooglePlaySub(
                        purchase.products[0],
                        purchase.accountIdentifiers?.obfuscatedProfileId,
                        purchase.isAutoRenewing,
                        success
                    )
                }
                // This runs as soon as confirmPurchase is started, without waiting for its
                // callback.
                finishWithError("you already had the sku")
            } else {
                checkProductDetails()
            }
        }
    }

    /**
     * @param skuID sku
     * @param obfuscatedAccountId quickOrderId
     */
    override fun startPurchase(skuID: String, obfuscatedAccountId: String) {
        PayManager.getInstance().orderInfo.qkOrderNo = obfuscatedAccountId
        hideLoading()
        PayManager.getInstance().saveOrderInfo(obfuscatedAccountId)
        // A missing user gives an empty user id rather than stopping the purchase.
        val quickUserId: String = SDKDataManager.getInstance().userData?.uid ?: ""
        billingHelper.launchPurchase(
            this,
            skuID,
            quickUserId,
            obfuscatedAccountId,
            object : BillingHelper.PurchaseCallback {
                override fun onPurchased(purchase: Purchase) {
                    showLoading("")
                    completePurchase(purchase)
                }

                override fun onError(msg: String) {
                    finishWithError(msg)
                }

                override fun onCancelled() {
                    cancelPayment()
                }
            }
        )
        // Cleared once the flow is launched, so onBillingCancelled no longer reports a cancel;
        // from this point the launch callback's onCancelled handles it.
        awaitingPurchase = false
    }

    /**
     * The purchase must carry an order number. For single-player games, the payment is uploaded
     * and success is reported to the app straight away, before server submission. Every game then
     * submits the purchase to the presenter.
     */
    private fun completePurchase(purchase: Purchase) {
        if (purchase.accountIdentifiers == null || purchase.accountIdentifiers!!.obfuscatedProfileId == null) {
            finishWithError("purchase obfuscatedProfileId is null")
            return
        }
        val quickOrderId: String? = purchase.accountIdentifiers!!.obfuscatedProfileId
        PayManager.getInstance().saveOrderInfo(quickOrderId)
        if (SDKDataManager.getInstance().productInfo.productConfig
                .isSinglePlayerGame
        ) {
            uploadPayInfo(purchase)
            Log.d(
                TAG,
                "singlePlay, callback app"
            )
            val orderInfo = PayManager.getInstance().orderInfo
            SdkImpl.getInstance().payListener.onPaySuccess(
                orderInfo.productOrderId, orderInfo.qkOrderNo,
                orderInfo.goodsId, orderInfo.extrasParams
            )
        }
        presenter.submitPurchase(purchase)
    }

    /**
     * Confirms the purchase with the billing client. Single-player games just close here. For
     * other games, success uploads the payment info and reports success on the UI thread, and
     * failure passes the message to finishWithError.
     */
    override fun verifyPurchase(purchase: Purchase) {
        billingHelper.confirmPurchase(
            this,
            purchase
        ) { success, msg ->
            if (SDKDataManager.getInstance().productInfo.productConfig
                    .isSinglePlayerGame
            ) {
                finishSafely()
            } else if (success) {
                uploadPayInfo(purchase)
                runOnUiThread(PaySuccessRunnable)
                finishSafely()
            } else {
                finishWithError(msg)
            }
        }
    }

    /**
     * The server error id goes to billing only when it is positive. An exception here is logged
     * and does not stop the failure handling below. Single-player games close without a failure
     * callback.
     */
    override fun onVerifyPurchaseFail(purchase: Purchase, responseError: RequestError) {
        try {
            if (responseError.errorId > 0) {
                billingHelper.reportVerifyError(this, purchase, responseError.errorId)
            }
        } catch (e: Exception) {
            Log.w(
                TAG,
                "onVerifyPurchaseFail getErrorId exception " + e.message
            )
        }
        val errorMsg = responseError.errorMessage
        showToast(errorMsg)
        SdkLogger.log("verify purchase failed", errorMsg)
        if (SDKDataManager.getInstance().productInfo.productConfig
                .isSinglePlayerGame
        ) finishSafely() else finishWithError(errorMsg)
    }

    /**
     * False for subscriptions. It is set in onCreate from skuType and chooses the purchase query
     * type, the presenter tag and how handlePurchase treats acknowledgement.
     */
    private var isInApp = true
    /**
     * Stays true until startPurchase launches billing; while it is true, onBillingCancelled
     * reports a cancel.
     */
    private var awaitingPurchase = true

    override fun onBillingCancelled() {
        if (awaitingPurchase) {
            cancelPayment()
        }
    }

    /**
     * Shows the message and logs it before failing the payment with the same text.
     */
    override fun onCreateOrderFailed(msg: String) {
        showToast(msg)
        SdkLogger.log("create order failed", msg)
        finishWithError(msg)
    }

}
