/*
 * Exposes AppLovin MAX privacy settings, debuggers and ad creation and loading through one lazily
 * created shared instance. Each method forwards its arguments unchanged to the static companion of
 * AppLovinAds, and the instance keeps no state of its own. Callers first build an ad object from
 * an Activity and an ad unit ID, then pass that object with a listener to the load method that
 * takes the same ad type.
 */
package com.torrora.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.torrora.android.sdk.extend.AppLovinAds;

public class ApplovinManager {
    private static ApplovinManager instance = null;

    public static ApplovinManager getInstance() {
        // The outer check skips the lock once an instance exists. The inner check, made under the
        // lock, stops a second thread that also passed the outer check from creating another
        // instance.
        if (instance == null) {
            synchronized(ApplovinManager.class) {
                if (instance == null) {
                    instance = new ApplovinManager();
                }
            }
        }
        return instance;
    }

    /**
     * The flag is a boxed Boolean, so a null value is passed to AppLovinAds as it is.
     */
    public void setCreativeDebuggerEnabled(Context context, Boolean enabled) {
        AppLovinAds.Companion.setCreativeDebuggerEnabled(context, enabled);
    }

    public void setDoNotSell(Context context, Boolean doNotSell) {
        AppLovinAds.Companion.setDoNotSell(context, doNotSell);
    }

    public void setHasUserConsent(Context context, Boolean hasUserConsent) {
        AppLovinAds.Companion.setHasUserConsent(context, hasUserConsent);
    }

    public void setIsAgeRestrictedUser(Context context, Boolean isAgeRestrictedUser) {
        AppLovinAds.Companion.setAgeRestrictedUser(context, isAgeRestrictedUser);
    }

    public void showCreativeDebugger(Context context) {
        AppLovinAds.Companion.showCreativeDebugger(context);
    }

    public void showMediationDebugger(Context context) {
        AppLovinAds.Companion.showMediationDebugger(context);
    }

    public MaxAppOpenAd createAppOpenAd(Activity activity, String adUnitId) {
        return AppLovinAds.Companion.createAppOpenAd(activity, adUnitId);
    }

    /**
     * The view is built against the given container, layout params and background colour. The
     * MaxAdView it returns is what loadBannerAd takes.
     */
    public MaxAdView createBannerAd(Activity activity, String adUnitId, ViewGroup container, ViewGroup.LayoutParams layoutParams, int bgColor) {
        return AppLovinAds.Companion.createBannerAd(activity, adUnitId, container, layoutParams, bgColor);
    }

    public MaxInterstitialAd createInterstitialAd(Activity activity, String adUnitId) {
        return AppLovinAds.Companion.createInterstitialAd(activity, adUnitId);
    }

    /**
     * This returns the same MaxAdView type as createBannerAd, so the type alone does not show
     * whether a view is an MREC or a banner. Callers must remember which create method made it.
     */
    public MaxAdView createMrecAd(Activity activity, String adUnitId, ViewGroup container, ViewGroup.LayoutParams layoutParams, int bgColor) {
        return AppLovinAds.Companion.createMrecAd(activity, adUnitId, container, layoutParams, bgColor);
    }

    public MaxRewardedAd createRewardedAd(Activity activity, String adUnitId) {
        return AppLovinAds.Companion.createRewardedAd(activity, adUnitId);
    }

    public void loadAppOpenAd(MaxAppOpenAd ad, MaxAdListener listener) {
        AppLovinAds.Companion.loadAppOpenAd(ad, listener);
    }

    /**
     * Banner and MREC loads take a MaxAdViewAdListener rather than the plain MaxAdListener used
     * for app-open and interstitial ads.
     */
    public void loadBannerAd(MaxAdView adView, MaxAdViewAdListener listener) {
        AppLovinAds.Companion.loadBannerAd(adView, listener);
    }

    public void loadInterstitialAd(MaxInterstitialAd ad, MaxAdListener listener) {
        AppLovinAds.Companion.loadInterstitialAd(ad, listener);
    }

    public void loadMrecAd(MaxAdView adView, MaxAdViewAdListener listener) {
        AppLovinAds.Companion.loadMrecAd(adView, listener);
    }

    /**
     * Rewarded loads need a MaxRewardedAdListener rather than a plain MaxAdListener.
     */
    public void loadRewardedAd(MaxRewardedAd ad, MaxRewardedAdListener listener) {
        AppLovinAds.Companion.loadRewardedAd(ad, listener);
    }
}
