// Stand-in for the AppLovin MAX SDK, which is not served here: only what the SDK calls.
package com.applovin.mediation.ads;

import android.app.Activity;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends MaxStandInAd<MaxAdListener> {
    /**
     * There is no showAd or isReady here, unlike the SDK's interstitial.
     */
    public MaxInterstitialAd(String adUnitId, Activity activity) { super(adUnitId); }
}
