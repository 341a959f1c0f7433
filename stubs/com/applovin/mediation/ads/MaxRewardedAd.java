// Stand-in for the AppLovin MAX SDK, which is not served here: only what the SDK calls.
package com.applovin.mediation.ads;

import android.app.Activity;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd extends MaxStandInAd<MaxRewardedAdListener> {
    private MaxRewardedAd(String adUnitId) { super(adUnitId); }

    /**
     * This gives a new ad on each call, while the SDK gives one shared ad per ad unit.
     */
    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) { return new MaxRewardedAd(adUnitId); }

    /** The viewer watches the ad through, taps it and is rewarded. */
    public void showAd() {
        MaxAd ad = new MaxAd(adUnitId);
        listener.onAdDisplayed(ad);
        listener.onRewardedVideoStarted(ad);
        listener.onAdClicked(ad);
        listener.onRewardedVideoCompleted(ad);
        listener.onUserRewarded(ad, new MaxReward(1, "reward"));
        listener.onAdHidden(ad);
    }
}
