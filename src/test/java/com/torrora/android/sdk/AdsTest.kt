/*
 * Drives ApplovinManager against the AppLovin classes on Robolectric and records each listener
 * call as a string in events, so each test can compare the exact order the game would see.
 * MaxStandInAd.fill decides whether a load succeeds, and MaxStandInAd.loads lists the ad unit id
 * of each requested load. setUp resets both, starts the SDK and builds a fresh activity.
 */
package com.torrora.android.sdk

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxStandInAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.torrora.android.sdk.extend.AppLovinAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ads = ApplovinManager.getInstance()
    /**
     * Cleared at the start of each pass in the retry test, so each ad kind is checked on its own.
     */
    private val events = ArrayList<String>()
    private lateinit var activity: Activity

    /** The game's listener, for every kind of ad. */
    private val listener = object : MaxRewardedAdListener, MaxAdViewAdListener {
        override fun onAdLoaded(ad: MaxAd) { events += "loaded ${ad.adUnitId}" }
        override fun onAdLoadFailed(adUnitId: String, error: MaxError) { events += "failed $adUnitId" }
        override fun onAdDisplayed(ad: MaxAd) { events += "displayed" }
        override fun onAdHidden(ad: MaxAd) { events += "hidden" }
        override fun onAdClicked(ad: MaxAd) { events += "clicked" }
        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) { events += "display failed" }
        override fun onRewardedVideoStarted(ad: MaxAd) { events += "started" }
        override fun onRewardedVideoCompleted(ad: MaxAd) { events += "completed" }
        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) { events += "rewarded ${reward.amount}" }
        override fun onAdExpanded(ad: MaxAd) {}
        override fun onAdCollapsed(ad: MaxAd) {}
    }

    @Before
    fun setUp() {
        // Reset before each test because both live on the class and would otherwise carry over
        // from the previous test.
        MaxStandInAd.fill = false
        MaxStandInAd.loads.clear()
        SdkImpl.getInstance().init(app)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Advances the main looper's clock by millis and runs every task due by then; with 0 it only
     * runs what is already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun initializeStartsTheSdkWithMaxMediation() {
        idle()
        // Checked after one idle, so initialization begun in setUp can finish on the main looper.
        assertEquals("max", AppLovinSdk.getInstance(app).mediationProvider)
        assertTrue(AppLovinSdk.getInstance(app).initialized)
    }

    @Test
    fun privacyFlagsAndDebuggersReachTheSdk() {
        ads.setDoNotSell(app, true)
        ads.setHasUserConsent(app, true)
        ads.setIsAgeRestrictedUser(app, true)
        assertTrue(AppLovinPrivacySettings.isDoNotSell(app) && AppLovinPrivacySettings.hasUserConsent(app))
        assertTrue(AppLovinPrivacySettings.isAgeRestrictedUser(app))

        val sdk = AppLovinSdk.getInstance(app)
        // Counted relative to the start, since the SDK object is shared and earlier tests may
        // already have opened debuggers.
        val shown = sdk.creativeDebuggerShows + sdk.mediationDebuggerShows
        ads.setCreativeDebuggerEnabled(app, true)
        ads.showCreativeDebugger(app)
        ads.showMediationDebugger(app)
        assertTrue(sdk.settings.isCreativeDebuggerEnabled)
        assertEquals(shown + 2, sdk.creativeDebuggerShows + sdk.mediationDebuggerShows)
    }

    @Test
    fun beforeInitializeThereAreNoAdsAndPrivacyFlagsAndDebuggersAreIgnored() {
        // Clears the static sdkAvailable flag by reflection, which makes the manager behave as it
        // does before initialization.
        AppLovinAds::class.java.getDeclaredField("sdkAvailable").apply { isAccessible = true }.setBoolean(null, false)
        val container = FrameLayout(activity)
        assertNull(ads.createInterstitialAd(activity, "inter"))
        assertNull(ads.createRewardedAd(activity, "rewarded"))
        assertNull(ads.createAppOpenAd(activity, "open"))
        assertNull(ads.createBannerAd(activity, "banner", container, ViewGroup.LayoutParams(320, 50), 0))
        assertNull(ads.createMrecAd(activity, "mrec", container, ViewGroup.LayoutParams(300, 250), 0))
        // No view was added, so a refused banner or MREC leaves the game's container untouched.
        assertEquals(0, container.childCount)
        ads.setDoNotSell(app, true)
        // The flag was set to true but reads back false, so the call did not reach the privacy
        // settings.
        assertTrue(!AppLovinPrivacySettings.isDoNotSell(app))
        val sdk = AppLovinSdk.getInstance(app)
        val shown = sdk.creativeDebuggerShows + sdk.mediationDebuggerShows
        ads.showCreativeDebugger(app)
        ads.showMediationDebugger(app)
        assertEquals(shown, sdk.creativeDebuggerShows + sdk.mediationDebuggerShows)
    }

    @Test
    fun filledAdsReachTheGame() {
        MaxStandInAd.fill = true
        ads.loadInterstitialAd(ads.createInterstitialAd(activity, "inter"), listener)
        ads.loadAppOpenAd(ads.createAppOpenAd(activity, "open"), listener)
        idle()
        // Both ads report in the order their loads were made once the looper has run.
        assertEquals(listOf("loaded inter", "loaded open"), events)
    }

    @Test
    fun rewardedCallbacksAndTheRewardReachTheGame() {
        MaxStandInAd.fill = true
        val rewarded = ads.createRewardedAd(activity, "rewarded")
        ads.loadRewardedAd(rewarded, listener)
        idle()
        rewarded.showAd()
        // The full sequence from one showAd, in order, with hidden last, after the reward.
        assertEquals(
            listOf("loaded rewarded", "displayed", "started", "clicked", "completed", "rewarded 1", "hidden"), events
        )
    }

    @Test
    fun bannerIsPlacedInTheContainerAndLoadsOnlyWhenAsked() {
        val container = FrameLayout(activity)
        val params = FrameLayout.LayoutParams(320, 50)
        val banner = ads.createBannerAd(activity, "banner", container, params, 0xFF112233.toInt())
        assertSame(banner, container.getChildAt(0))
        assertSame(params, banner.layoutParams)
        assertEquals(0xFF112233.toInt(), (banner.background as ColorDrawable).color)
        // Creating a banner places it but requests no load; only loadBannerAd does.
        assertEquals(0, MaxStandInAd.loads.size)

        MaxStandInAd.fill = true
        ads.loadBannerAd(banner, listener)
        idle()
        assertEquals(listOf("loaded banner"), events)
    }

    @Test
    fun mrecIsPlacedInTheContainerAndLoadsAtOnce() {
        val container = FrameLayout(activity)
        val mrec = ads.createMrecAd(activity, "mrec", container, ViewGroup.LayoutParams(300, 250), 0)!!
        assertSame(mrec, container.getChildAt(0))
        // An MREC differs: its load is requested as soon as it is created.
        assertEquals(listOf("mrec"), MaxStandInAd.loads)

        MaxStandInAd.fill = true
        idle()
        ads.loadMrecAd(mrec, listener)
        idle()
        assertEquals(listOf("loaded mrec"), events)
    }

    @Test
    fun aFailedLoadIsRetriedTwiceTwoSecondsApartThenReportedOnce() {
        // Each entry creates one kind of ad and loads it with fill off, so every attempt fails.
        // The MREC entry also idles between creating and loading, as the MREC test above does.
        val loads = listOf<() -> Unit>(
            { ads.loadInterstitialAd(ads.createInterstitialAd(activity, "inter"), listener) },
            { ads.loadRewardedAd(ads.createRewardedAd(activity, "rewarded"), listener) },
            { ads.loadAppOpenAd(ads.createAppOpenAd(activity, "open"), listener) },
            { ads.loadBannerAd(ads.createBannerAd(activity, "banner", FrameLayout(activity), ViewGroup.LayoutParams(1, 1), 0), listener) },
            {
                val mrec = ads.createMrecAd(activity, "mrec", FrameLayout(activity), ViewGroup.LayoutParams(1, 1), 0)
                idle()
                ads.loadMrecAd(mrec, listener)
            },
        )
        for (load in loads) {
            events.clear()
            MaxStandInAd.loads.clear()
            load()
            // The ad unit id of the latest load, which the failure must name.
            val unit = MaxStandInAd.loads.last()
            val loaded = MaxStandInAd.loads.size
            // Timeline from the failed load at 0 ms: nothing at 1999 ms, a retry at 2000 ms,
            // another at 4000 ms, and only after that one failed event.
            idle(1999)
            assertEquals(listOf<String>(), events)
            idle(1)
            idle(2000)
            assertEquals(listOf("failed $unit"), events)
            // Ten more seconds bring neither a third retry nor a second report.
            idle(10_000)
            assertEquals(listOf("failed $unit"), events)
            // Exactly two retries beyond the loads that load() made.
            assertEquals(loaded + 2, MaxStandInAd.loads.size)
        }
    }

    @Test
    fun aLoadedAdGetsTwoFreshRetriesOnItsNextLoad() {
        val ad = ads.createInterstitialAd(activity, "inter")!!
        ads.loadInterstitialAd(ad, listener)
        // At 2000 ms the first retry still fails, because fill is switched on only after it.
        idle(2000)
        MaxStandInAd.fill = true
        idle(2000)
        // The second retry, at 4000 ms, succeeds and reports loaded.
        assertEquals(listOf("loaded inter"), events)

        MaxStandInAd.fill = false
        // Called on the ad itself, not through the manager, yet retries still apply, so they
        // belong to the ad object.
        ad.loadAd()
        idle(2000)
        assertEquals(listOf("loaded inter"), events)
        // The failure shows only at 4000 ms, so the earlier success gave this load two fresh
        // retries.
        idle(2000)
        assertEquals(listOf("loaded inter", "failed inter"), events)
    }
}
