/*
 * Drives the Google Play payment flow under Robolectric and checks which PayListener or
 * subscription callback the game gets. The flow runs against a local GameServer and the shared
 * PlayStoreStandIn catalogue. setUp points HttpClient at the server, empties the store and lists
 * "gem" as a one-time product and "vip" as a subscription. It also signs in player 1001 for
 * product "game1" and sets a default order P1. Each test changes one input, such as the paid flag,
 * owned purchases, product type, product code or feature support, and then calls pay. Every
 * callback appends one line to results, so comparing the whole list checks both what was reported
 * and how often.
 */
package com.torrora.android.sdk

import android.app.Activity
import com.android.billingclient.api.AccountIdentifiers
import com.android.billingclient.api.PlayStoreStandIn
import com.android.billingclient.api.Purchase
import com.torrora.android.sdk.billing.PayManager
import com.torrora.android.sdk.data.SDKDataManager
import com.torrora.android.sdk.http.HttpClient
import com.torrora.android.sdk.manager.CallbackRegistry
import com.torrora.android.sdk.pay.view.GoogleBillingV4Activity
import com.torrora.android.sdk.pay.view.GoogleBillingV5Activity
import gameserver.GameServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    private val server = GameServer("game1")
    private val store = PlayStoreStandIn
    private val pay = PayManager.getInstance()
    private val results = ArrayList<String>()
    /**
     * The store's consumed count at the moment onPaySuccess fires: 1 means consumption came before
     * the success report, 0 means after, and -1 means success never fired.
     */
    private var consumedAtSuccess = -1
    private lateinit var game: Activity

    @Before
    fun setUp() {
        HttpClient.origin = server.origin
        // PlayStoreStandIn is one shared object, so it is reset before products are listed,
        // because reset also clears the catalogue.
        store.reset()
        store.products["gem"] = "inapp"
        store.products["vip"] = "subs"
        SdkImpl.getInstance().init(RuntimeEnvironment.getApplication())
        SDKDataManager.getInstance().apply {
            userData = SDKDataManager.UserData("1001")
            productCode = "game1"
            productInfo = SDKDataManager.ProductInfo()
        }
        // The default order has no qkOrderNo; the number in the callbacks, QK1 here, comes from
        // the server's order.
        pay.orderInfo = PayManager.OrderInfo("P1", "gem", 0.99, "Gems", "USD")
        SdkImpl.getInstance().payListener = object : SdkImpl.PayListener {
            override fun onPaySuccess(productOrderId: String, qkOrderNo: String, goodsId: String, extrasParams: String) {
                results += "success $productOrderId $qkOrderNo $goodsId"
                consumedAtSuccess = store.consumed.size
            }

            override fun onPayCancel(productOrderId: String, qkOrderNo: String, msg: String) {
                results += "cancel $productOrderId $qkOrderNo"
            }

            override fun onPayFailed(productOrderId: String, qkOrderNo: String, msg: String) {
                results += "failed $productOrderId $qkOrderNo $msg"
            }
        }
        CallbackRegistry.instance.sdkCallback = object : CallbackRegistry.SdkCallback {
            override fun onGooglePlaySub(productId: String, qkOrderNo: String?, autoRenewing: Boolean, success: Boolean) {
                results += "sub $productId $qkOrderNo $autoRenewing $success"
            }
        }
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.stop()

    /** Starts the payment as a game does, and the screen it opens, until the game hears back. */
    private fun pay(answers: Int = 1) {
        GoogleBillingV5Activity.start(game)
        val screen = Robolectric.buildActivity(GoogleBillingV5Activity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        // Stops at the first answer, or once the screen is finishing, as it does when it passes
        // the purchase on to another screen.
        waitFor { results.isNotEmpty() || screen.isFinishing }
        // If the payment screen started another activity, that intent is built as a
        // GoogleBillingV4Activity so the purchase continues there; if nothing was started, this
        // step does nothing.
        shadowOf(screen).nextStartedActivity?.let { Robolectric.buildActivity(GoogleBillingV4Activity::class.java, it).setup() }
        // answers is the number of callbacks expected; the owned-subscription test needs 2, one
        // failure and one sub report.
        waitFor { results.size >= answers }
    }

    /**
     * Saves an order under qkOrderNo, then restores P1, so only the saved copy links qkOrderNo to
     * productOrderId. It also adds an owned, unconsumed gem purchase whose profile id is
     * qkOrderNo; the tests expect the flow to find the saved order through that id.
     */
    private fun ownedOrder(qkOrderNo: String, productOrderId: String) {
        pay.orderInfo = PayManager.OrderInfo(productOrderId, "gem", 0.99, "Gems", "USD", qkOrderNo = qkOrderNo)
        pay.saveOrderInfo(qkOrderNo)
        pay.orderInfo = PayManager.OrderInfo("P1", "gem", 0.99, "Gems", "USD")
        store.owned += Purchase(listOf("gem"), AccountIdentifiers("1001", qkOrderNo))
    }

    @Test
    fun paidPurchaseIsVerifiedConsumedAndReported() {
        store.nextPurchasePaid = true
        pay()
        assertEquals(listOf("success P1 QK1 gem"), results)
        // 1 means the purchase was consumed before success was reported.
        assertEquals(1, consumedAtSuccess)
        val ids = store.consumed[0].accountIdentifiers!!
        // The purchase carries the player id as its account id and the server's order number as
        // its profile id.
        assertEquals("1001 QK1", "${ids.obfuscatedAccountId} ${ids.obfuscatedProfileId}")
        assertEquals("gem", server.orders["QK1"]!!.getString("goodsId"))
        waitFor { server.uploads.isNotEmpty() }
        assertEquals("P1", server.uploads[0].getString("productOrderId"))
        // Once the purchase is finished, the saved order for QK1 is gone.
        assertNull(pay.getSavedOrderInfo("QK1"))
    }

    @Test
    fun unpaidPurchaseIsCancelled() {
        pay()
        assertEquals(listOf("cancel P1 QK1"), results)
    }

    @Test
    fun backingOutBeforeThePurchaseSheetCancels() {
        GoogleBillingV5Activity.start(game)
        Robolectric.buildActivity(GoogleBillingV5Activity::class.java, shadowOf(game).nextStartedActivity).create()
        ShadowDialog.getLatestDialog().cancel()
        waitFor { results.isNotEmpty() }
        // The trailing space is an empty qkOrderNo, because the dialog was cancelled before any
        // server order existed.
        assertEquals("cancel P1 ", results[0])
    }

    @Test
    fun ownedUnfinishedPurchaseIsFinishedWithItsSavedOrder() {
        server.orders["QK7"] = JSONObject().put("goodsId", "gem")
        ownedOrder("QK7", "OLD")
        pay()
        assertEquals(listOf("success OLD QK7 gem"), results)
        assertEquals("QK7", store.consumed[0].accountIdentifiers!!.obfuscatedProfileId)
        // The leftover purchase is finished without creating a new order, so the server still
        // holds only QK7.
        assertEquals(1, server.orders.size)
    }

    @Test
    fun ownedUnacknowledgedSubscriptionIsAcknowledgedAndReported() {
        pay.orderInfo.skuType = "subs"
        pay.orderInfo.goodsId = "vip"
        store.owned += Purchase(listOf("vip"), null, isAutoRenewing = true)
        pay(2)
        // Two answers arrive: a failure with an empty order number, then the subscription report
        // with a null qkOrderNo, since this purchase has no account identifiers.
        assertEquals(listOf("failed P1  you already had the sku", "sub vip null true true"), results)
        assertEquals(store.owned[0].purchaseToken, store.acknowledged[0])
    }

    @Test
    fun subscriptionIsBoughtAndAcknowledged() {
        pay.orderInfo.skuType = "subs"
        pay.orderInfo.goodsId = "vip"
        store.nextPurchasePaid = true
        pay()
        assertEquals(listOf("success P1 QK1 vip"), results)
        assertEquals(store.owned[0].purchaseToken, store.acknowledged[0])
    }

    @Test
    fun singlePlayerGameUploadsAndSucceedsBeforeVerifying() {
        SDKDataManager.getInstance().productInfo.productConfig.isSinglePlayerGame = true
        store.nextPurchasePaid = true
        pay()
        // A single-player game gets success before anything is consumed, so 0 is recorded.
        assertEquals(0, consumedAtSuccess)
        waitFor { server.uploads.isNotEmpty() }
        assertEquals("P1", server.uploads[0].getString("productOrderId"))
        waitFor { store.consumed.isNotEmpty() }
        assertEquals(listOf("success P1 QK1 gem"), results)
    }

    @Test
    fun refusedOrderFails() {
        // The server was created for "game1", so orders signed for "other" are refused with "bad
        // sign".
        SDKDataManager.getInstance().productCode = "other"
        pay()
        assertEquals(listOf("failed P1  bad sign"), results)
        assertEquals("bad sign", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedVerifyFailsAndIsReported() {
        // QK9 is not among the server's orders, so verification is refused and the purchase must
        // stay unconsumed.
        ownedOrder("QK9", "OLD")
        pay()
        assertEquals(listOf("failed OLD QK9 no such order"), results)
        assertEquals("no such order", ShadowToast.getTextOfLatestToast())
        waitFor { server.verifyErrors.isNotEmpty() }
        assertEquals(1001, server.verifyErrors[0].getInt("errorId"))
        assertTrue(store.consumed.isEmpty())
    }

    @Test
    fun withoutProductDetailsTheSkuDetailsScreenBuys() {
        // isFeatureSupported now answers FEATURE_NOT_SUPPORTED, which sends the purchase through
        // the SkuDetails screen.
        store.productDetailsSupported = false
        store.nextPurchasePaid = true
        pay()
        assertEquals(listOf("success P1 QK1 gem"), results)
        assertEquals("QK1", store.consumed[0].accountIdentifiers!!.obfuscatedProfileId)
    }
}
