// Stand-in for the AppLovin MAX SDK, which is not served here: only what the SDK calls.
package com.applovin.mediation.ads;

import android.content.Context;
import com.applovin.mediation.MaxAdListener;

public class MaxAppOpenAd extends MaxStandInAd<MaxAdListener> {
    /**
     * There is no showAd or isReady here, unlike the SDK's app open ad.
     */
    public MaxAppOpenAd(String adUnitId, Context context) { super(adUnitId); }
}
