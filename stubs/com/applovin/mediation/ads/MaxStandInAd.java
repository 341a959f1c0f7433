// Stand-in for the AppLovin MAX SDK, which is not served here: only what the SDK calls.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * A full-screen ad, and the ad network behind every ad: each load is answered on the main looper, to
 * the listener the ad has then, with "no fill" unless fill is on.
 */
public abstract class MaxStandInAd<L extends MaxAdListener> {
    /** Off ("no fill") unless a test's own call turns it on. */
    public static boolean fill;
    /** The ad unit of every load asked for, in order. */
    public static final List<String> loads = new ArrayList<>();
    protected final String adUnitId;
    protected L listener;

    MaxStandInAd(String adUnitId) { this.adUnitId = adUnitId; }

    public void setListener(L listener) { this.listener = listener; }

    public void loadAd() { load(adUnitId, () -> listener); }

    static void load(String adUnitId, Supplier<? extends MaxAdListener> listener) {
        loads.add(adUnitId);
        // Fill is read when the load is asked for, not when it is answered, while the SDK's answer
        // comes from its ad networks.
        boolean filled = fill;
        new Handler(Looper.getMainLooper()).post(() -> {
            MaxAdListener current = listener.get();
            if (current == null) return;
            if (filled) current.onAdLoaded(new MaxAd(adUnitId));
            else current.onAdLoadFailed(adUnitId, new MaxError("No fill"));
        });
    }
}
