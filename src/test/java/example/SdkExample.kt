/*
 * Uses the SDK once the way a game would and prints what each feature produces: the pop-up URL,
 * the quest event, the special button's URL, an interstitial ad load and a purchase. Everything
 * runs against one GameServer named "demo-game". The SDK is set up with the activity itself, and
 * the player is signed in before any feature that needs one. Server answers arrive on other
 * threads, so each step waits on the main looper before printing.
 */
package example

import android.app.Activity
import android.webkit.WebView
import com.android.billingclient.api.PlayStoreStandIn
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.torrora.android.sdk.ApplovinManager
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SdkImpl
import com.torrora.android.sdk.billing.PayManager
import com.torrora.android.sdk.data.SDKDataManager
import com.torrora.android.sdk.extend.ExtendImpl
import com.torrora.android.sdk.http.HttpClient
import com.torrora.android.sdk.pay.view.GoogleBillingV5Activity
import com.torrora.android.sdk.waitFor
import gameserver.GameServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** A game's use of the SDK, under Robolectric: mvn -B test -Dtest=SdkExample */
@RunWith(RobolectricTestRunner::class)
class SdkExample {
    @Test
    fun run() {
        val server = GameServer("demo-game")
        HttpClient.origin = server.origin
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        SdkImpl.getInstance().init(game)
        // The game's sign-in
        SDKDataManager.getInstance().userData = SDKDataManager.UserData("1001")
        // The product code has to match the server's name, or orders are refused with "bad sign",
        // as PaymentTest shows.
        SDKDataManager.getInstance().productCode = "demo-game"

        ExtendImpl.showWebPopupDialog(game, mutableMapOf("scene" to "lobby"))
        waitFor { ShadowDialog.getLatestDialog() != null }
        println("pop-up shows: ${shadowOf(ShadowDialog.getLatestDialog().findViewById<WebView>(R.id.web_view)).lastLoadedUrl}")

        ExtendImpl.reportQuestEvent("level_up", 3)
        waitFor { server.questEvents.isNotEmpty() }
        println("quest event received by the server: ${server.questEvents[0]}")

        ExtendImpl.openSpecialButton(game, "acc1", "s1", "reward", null)
        // The special button needs no server answer, so the started intent can be read right away;
        // reading it also removes it.
        println("special button opens: ${shadowOf(game).nextStartedActivity.getStringExtra("url")}")

        val interstitial = ApplovinManager.getInstance().createInterstitialAd(game, "inter-1")
        ApplovinManager.getInstance().loadInterstitialAd(interstitial, object : MaxAdListener {
            override fun onAdLoaded(ad: MaxAd) = println("interstitial loaded")
            override fun onAdLoadFailed(adUnitId: String, error: MaxError) = println("interstitial $adUnitId failed: ${error.message}")
            override fun onAdDisplayed(ad: MaxAd) {}
            override fun onAdHidden(ad: MaxAd) {}
            override fun onAdClicked(ad: MaxAd) {}
            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
        })
        // Advances the main looper's clock by 5 seconds, so the ad listener's line is printed only
        // if its callback arrives within that time.
        shadowOf(game.mainLooper).idleFor(Duration.ofSeconds(5))

        // nextPurchasePaid is left false here, so the buyer cancels and the answer expected is
        // onPayCancel.
        PlayStoreStandIn.products["gem"] = "inapp" // the store's catalogue; its buyer does not pay
        PayManager.getInstance().orderInfo = PayManager.OrderInfo("order-1", "gem", 0.99, "Gems", "USD")
        var answered = false
        SdkImpl.getInstance().payListener = object : SdkImpl.PayListener {
            override fun onPaySuccess(productOrderId: String, qkOrderNo: String, goodsId: String, extrasParams: String) {
                println("paid: $productOrderId $qkOrderNo $goodsId").also { answered = true }
            }

            override fun onPayCancel(productOrderId: String, qkOrderNo: String, msg: String) {
                println("payment cancelled: $productOrderId $qkOrderNo").also { answered = true }
            }

            override fun onPayFailed(productOrderId: String, qkOrderNo: String, msg: String) {
                println("payment failed: $productOrderId $msg").also { answered = true }
            }
        }
        GoogleBillingV5Activity.start(game)
        // Product details stay supported by default, so, unlike PaymentTest's pay, no hand-off to
        // the V4 screen is needed.
        Robolectric.buildActivity(GoogleBillingV5Activity::class.java, shadowOf(game).nextStartedActivity).setup()
        waitFor { answered }
        server.stop()
    }
}
