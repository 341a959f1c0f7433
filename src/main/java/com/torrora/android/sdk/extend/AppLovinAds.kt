/*
 * Wraps the AppLovin MAX SDK in a companion object so that the host app works whether or not the
 * SDK library is present. initialize must run first: it probes for the SDK class, sets
 * sdkAvailable, and starts SDK initialization. Every create, privacy and debugger call checks that
 * flag. The usual path is create* to build an ad object, then the matching load* to attach a
 * forwarding listener and start loading. That listener retries a failed load twice, two seconds
 * apart, before passing the failure on. When the SDK is missing, create* returns null, and the
 * load* methods then do nothing because they only act through safe calls on the ad.
 */
package com.torrora.android.sdk.extend

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxAppOpenAd
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration

/**
 * Has no instance members; everything is reached through the companion, as in
 * AppLovinAds.initialize(context).
 */
class AppLovinAds {
    companion object {
    /**
     * Starts false and is set true only by initialize, and nothing resets it. While it is false,
     * every create method returns null and every privacy or debugger method returns without doing
     * anything, including when initialize has not yet been called.
     */
    private var sdkAvailable = false

    /**
     * The reflective probe runs before any AppLovin type is used, so a missing library ends in the
     * catch with a log line and no further SDK calls.
     */
    fun initialize(context: Context) {
        // AppLovin is optional: skip setup when the library is not on the classpath
        try {
            Class.forName("com.applovin.sdk.AppLovinSdk")
            sdkAvailable = true
        } catch (e: Exception) {
            Log.d("QGApplovin", "no sdk library")
            return
        }

        // Sets the mediation provider on the shared instance before initializeSdk, so it is in
        // place when initialization runs. Completion goes only to SdkInitListener, so callers get
        // no signal and may create ads before initialization finishes.
        AppLovinSdk.getInstance(context).apply {
            setMediationProvider("max")
        }
        AppLovinSdk.initializeSdk(context, SdkInitListener)
    }

    /**
     * Builds a new interstitial each call without loading it; pass the result to
     * loadInterstitialAd. The log line comes before the availability check, so it is written even
     * when null is returned.
     */
    fun createInterstitialAd(activity: Activity, adUnitID: String): MaxInterstitialAd? {
        Log.d("QGApplovin", "loadInterstitialAd loadAd $adUnitID")
        if (!sdkAvailable) {
            return null
        }
        return MaxInterstitialAd(adUnitID, activity)
    }

    /**
     * Gets the ad through the SDK's getInstance factory rather than a constructor; loading is left
     * to loadRewardedAd.
     */
    fun createRewardedAd(activity: Activity, adUnitID: String): MaxRewardedAd? {
        Log.d("QGApplovin", "loadRewardedAd loadAd $adUnitID")
        if (!sdkAvailable) {
            return null
        }
        return MaxRewardedAd.getInstance(adUnitID, activity)
    }

    /**
     * Passes the flag straight to AppLovinPrivacySettings; with no SDK, the call is dropped
     * silently.
     */
    fun setAgeRestrictedUser(context: Context, restricted: Boolean) {
        if (!sdkAvailable) {
            return
        }
        AppLovinPrivacySettings.setIsAgeRestrictedUser(restricted, context)
    }

    fun setHasUserConsent(context: Context, consent: Boolean) {
        if (!sdkAvailable) {
            return
        }
        AppLovinPrivacySettings.setHasUserConsent(consent, context)
    }

    /**
     * Attaches the view to rootView at once, so it takes up layout space, filled with color,
     * before any ad arrives. Unlike createMrecAd, it starts no load; call loadBannerAd with the
     * result.
     */
    fun createBannerAd(
        activity: Activity,
        adUnitID: String,
        rootView: ViewGroup,
        layoutParams: ViewGroup.LayoutParams
        ,color: Int
    ): MaxAdView? {
        if (!sdkAvailable) {
            return null
        }
        return MaxAdView(adUnitID, activity).apply {
            this.layoutParams = layoutParams
            setBackgroundColor(color)
            rootView.addView(this)
        }
    }

    /**
     * Same as createBannerAd, but the format is passed explicitly as MREC.
     */
    fun createMrecAd(
        activity: Activity,
        adUnitID: String,
        rootView: ViewGroup,
        layoutParams: ViewGroup.LayoutParams,
        color: Int
    ): MaxAdView? {
        if (!sdkAvailable) {
            return null
        }
        return MaxAdView(adUnitID, MaxAdFormat.MREC, activity).apply {
            this.layoutParams = layoutParams
            setBackgroundColor(color)
            rootView.addView(this)
        }.apply {
            // Starts a load before any listener is set. If loadMrecAd is called afterwards, it
            // sets the listener and calls loadAd again, so that sequence sends two load requests.
            loadAd()
        }
    }

    /**
     * Opens the SDK's mediation debugger screen; it needs the SDK to be present.
     */
    fun showMediationDebugger(context: Context) {
        if (!sdkAvailable) {
            return
        }
        AppLovinSdk.getInstance(context).showMediationDebugger()
    }

    /**
     * Forwards the do-not-sell flag in the same way as the other privacy setters.
     */
    fun setDoNotSell(context: Context, doNotSell: Boolean) {
        if (!sdkAvailable) {
            return
        }
        AppLovinPrivacySettings.setDoNotSell(doNotSell, context)
    }

    /**
     * Changes a setting on the shared SDK instance; showCreativeDebugger is the separate call that
     * opens the debugger.
     */
    fun setCreativeDebuggerEnabled(context: Context, enabled: Boolean) {
        if (!sdkAvailable) {
            return
        }
        AppLovinSdk.getInstance(context).apply {
            settings.setCreativeDebuggerEnabled(enabled)
        }
    }

    fun showCreativeDebugger(context: Context) {
        if (!sdkAvailable) {
            return
        }
        AppLovinSdk.getInstance(context).showCreativeDebugger()
    }

    /**
     * Builds an unloaded app-open ad; loadAppOpenAd attaches the listener and starts the load.
     */
    fun createAppOpenAd(activity: Activity, adUnitID: String): MaxAppOpenAd? {
        Log.d("QGApplovin", "loadAppOpenAd loadAd $adUnitID")
        if (!sdkAvailable) {
            return null
        }
        return MaxAppOpenAd(adUnitID, activity)
    }

    /**
     * retries is a local captured by the anonymous listener, so each call starts a fresh count.
     * Trace: the first failure (retries 0) schedules a reload and sets retries to 1, the second
     * schedules another and sets it to 2, and the third reaches the caller. That is three
     * attempts, with one failure reported. A successful load resets the count, so later failures
     * get two retries again. A null ad means no listener and no load, and the caller's listener is
     * never called.
     */
    fun loadAppOpenAd(ad: MaxAppOpenAd?, listener: MaxAdListener?) {
        var retries = 0
        ad?.setListener(object : MaxAdListener {
            // Resets the count so the retry budget applies to each new load after a success, not
            // across the ad's lifetime.
            override fun onAdLoaded(maxAd: MaxAd?) {
                retries = 0
                listener?.onAdLoaded(maxAd)
            }

            override fun onAdDisplayed(maxAd: MaxAd?) {
                listener?.onAdDisplayed(maxAd)
            }

            override fun onAdHidden(maxAd: MaxAd?) {
                listener?.onAdHidden(maxAd)
            }

            override fun onAdClicked(maxAd: MaxAd?) {
                listener?.onAdClicked(maxAd)
            }

            override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
                // Retry a failed load twice, two seconds apart, before reporting it
                if (retries < 2) {
                    Log.d("QGApplovin", "loadAppOpenAd onAdLoadFailed retry $retries")
                    // Posts to the main looper so the reload runs on the main thread whatever
                    // thread delivered the failure. The increment below happens right away, well
                    // before the delayed reload can fail again.
                    Handler(Looper.getMainLooper()).postDelayed({
                        ad.loadAd()
                    }, 2000)
                    retries++
                } else {
                    Log.d("QGApplovin", "loadAppOpenAd onAdLoadFailed")
                    listener?.onAdLoadFailed(adUnitId, error)
                }
            }

            override fun onAdDisplayFailed(maxAd: MaxAd?, error: MaxError?) {
                listener?.onAdDisplayFailed(maxAd, error)
            }

        })
        // Loads only after the listener is set, so the very first result goes through the retry
        // wrapper.
        ad?.loadAd()
    }

    /**
     * Same retry-and-forward pattern as loadAppOpenAd, with the same count of three attempts.
     */
    fun loadInterstitialAd(ad: MaxInterstitialAd?, listener: MaxAdListener?) {
        var retries = 0
        ad?.setListener(object : MaxAdListener {
            override fun onAdLoaded(maxAd: MaxAd?) {
                retries = 0
                listener?.onAdLoaded(maxAd)
            }

            override fun onAdDisplayed(maxAd: MaxAd?) {
                listener?.onAdDisplayed(maxAd)
            }

            override fun onAdHidden(maxAd: MaxAd?) {
                listener?.onAdHidden(maxAd)
            }

            override fun onAdClicked(maxAd: MaxAd?) {
                listener?.onAdClicked(maxAd)
            }

            override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
                if (retries < 2) {
                    Log.d("QGApplovin", "loadInterstitialAd onAdLoadFailed retry $retries")
                    Handler(Looper.getMainLooper()).postDelayed({
                        ad.loadAd()
                    }, 2000)
                    retries++
                } else {
                    Log.d("QGApplovin", "loadInterstitialAd onAdLoadFailed")
                    listener?.onAdLoadFailed(adUnitId, error)
                }
            }

            override fun onAdDisplayFailed(maxAd: MaxAd?, error: MaxError?) {
                listener?.onAdDisplayFailed(maxAd, error)
            }

        })
        ad?.loadAd()
    }

    /**
     * Same retry scheme as the other loaders, but every callback is also logged, and the listener
     * forwards the three reward callbacks as well.
     */
    fun loadRewardedAd(ad: MaxRewardedAd?, listener: MaxRewardedAdListener?) {
        var retries = 0
        ad?.setListener(object : MaxRewardedAdListener {
            override fun onAdLoaded(maxAd: MaxAd) {
                Log.d("QGApplovin", "rewardedAd onAdLoaded")
                retries = 0
                listener?.onAdLoaded(maxAd)
            }

            override fun onAdDisplayed(maxAd: MaxAd) {
                Log.d("QGApplovin", "rewardedAd onAdDisplayed")
                listener?.onAdDisplayed(maxAd)
            }

            override fun onAdHidden(maxAd: MaxAd) {
                Log.d("QGApplovin", "rewardedAd onAdHidden")
                listener?.onAdHidden(maxAd)
            }

            override fun onAdClicked(maxAd: MaxAd) {
                Log.d("QGApplovin", "rewardedAd onAdClicked")
                listener?.onAdClicked(maxAd)
            }

            override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
                if (retries < 2) {
                    Log.d("QGApplovin", "rewardedAd onAdLoadFailed retry $retries")
                    Handler(Looper.getMainLooper()).postDelayed({
                        ad.loadAd()
                    }, 2000)
                    retries++
                } else {
                    Log.d("QGApplovin", "rewardedAd onAdLoadFailed")
                    listener?.onAdLoadFailed(adUnitId, error)
                }
            }

            override fun onAdDisplayFailed(maxAd: MaxAd?, error: MaxError?) {
                Log.d("QGApplovin", "rewardedAd onAdDisplayFailed")
                listener?.onAdDisplayFailed(maxAd, error)
            }

            override fun onRewardedVideoStarted(maxAd: MaxAd) {
                Log.d("QGApplovin", "rewardedAd onRewardedVideoStarted")
                listener?.onRewardedVideoStarted(maxAd)
            }

            override fun onRewardedVideoCompleted(maxAd: MaxAd) {
                Log.d("QGApplovin", "rewardedAd onRewardedVideoCompleted")
                listener?.onRewardedVideoCompleted(maxAd)
            }

            // Logs the reward amount and label before forwarding, so a grant shows in the log even
            // if the caller's listener is null.
            override fun onUserRewarded(maxAd: MaxAd, maxReward: MaxReward) {
                Log.d("QGApplovin", "rewardedAd onUserRewarded ${maxReward.amount}  ${maxReward.label}")
                listener?.onUserRewarded(maxAd, maxReward)
            }

        })
        ad?.loadAd()
    }

    /**
     * Same retry pattern, using MaxAdViewAdListener, which adds the expand and collapse callbacks
     * forwarded below.
     */
    fun loadMrecAd(ad: MaxAdView?, listener: MaxAdViewAdListener?) {
        var retries = 0
        ad?.setListener(object : MaxAdViewAdListener {
            override fun onAdLoaded(maxAd: MaxAd?) {
                retries = 0
                listener?.onAdLoaded(maxAd)
            }

            override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
                if (retries < 2) {
                    Log.d("QGApplovin", "loadInterstitialAd onAdLoadFailed retry $retries")
                    Handler(Looper.getMainLooper()).postDelayed({
                        ad.loadAd()
                    }, 2000)
                    retries++
                } else {
                    Log.d("QGApplovin", "loadInterstitialAd onAdLoadFailed")
                    listener?.onAdLoadFailed(adUnitId, error)
                }
            }

            override fun onAdDisplayFailed(maxAd: MaxAd?, error: MaxError?) {
                listener?.onAdDisplayFailed(maxAd, error)
            }

            override fun onAdClicked(maxAd: MaxAd?) {
                listener?.onAdClicked(maxAd)
            }

            override fun onAdDisplayed(maxAd: MaxAd?) {
                listener?.onAdDisplayed(maxAd)
            }

            override fun onAdHidden(maxAd: MaxAd?) {
                listener?.onAdHidden(maxAd)
            }

            // Forwarded unchanged; the retry logic covers load failures only.
            override fun onAdExpanded(maxAd: MaxAd?) {
                listener?.onAdExpanded(maxAd)
            }

            override fun onAdCollapsed(maxAd: MaxAd?) {
                listener?.onAdCollapsed(maxAd)
            }

        })
        ad?.loadAd()
    }

    /**
     * Banner counterpart of loadMrecAd, with the same three-attempt retry; it does the first load
     * of a view from createBannerAd.
     */
    fun loadBannerAd(ad: MaxAdView?, listener: MaxAdViewAdListener?) {
        var retries = 0
        ad?.setListener(object : MaxAdViewAdListener {
            override fun onAdLoaded(maxAd: MaxAd?) {
                retries = 0
                listener?.onAdLoaded(maxAd)
            }

            override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
                if (retries < 2) {
                    Log.d("QGApplovin", "createBannerAd onAdLoadFailed retry $retries")
                    Handler(Looper.getMainLooper()).postDelayed({
                        ad.loadAd()
                    }, 2000)
                    retries++
                } else {
                    Log.d("QGApplovin", "createBannerAd onAdLoadFailed")
                    listener?.onAdLoadFailed(adUnitId, error)
                }
            }

            override fun onAdDisplayFailed(maxAd: MaxAd?, error: MaxError?) {
                listener?.onAdDisplayFailed(maxAd, error)
            }

            override fun onAdClicked(maxAd: MaxAd?) {
                listener?.onAdClicked(maxAd)
            }

            override fun onAdDisplayed(maxAd: MaxAd?) {
                listener?.onAdDisplayed(maxAd)
            }

            override fun onAdHidden(maxAd: MaxAd?) {
                listener?.onAdHidden(maxAd)
            }

            override fun onAdExpanded(maxAd: MaxAd?) {
                listener?.onAdExpanded(maxAd)
            }

            override fun onAdCollapsed(maxAd: MaxAd?) {
                listener?.onAdCollapsed(maxAd)
            }

        })
        ad?.loadAd()
    }

    /**
     * Only logs completion and ignores the configuration. No state changes here, so sdkAvailable
     * is already true while initialization is still running.
     */
    object SdkInitListener: AppLovinSdk.SdkInitializationListener {
        override fun onSdkInitialized(configuration: AppLovinSdkConfiguration?) {
            Log.d("QGApplovin", "init finish")
        }
    }
}
}
