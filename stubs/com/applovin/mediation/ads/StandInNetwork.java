// Stand-in for the AppLovin MAX SDK, which is not served here: only what the SDK calls.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * The ad network behind the stand-in: each load is answered on the main looper, to the listener the
 * ad has then, with "no fill" unless fill is on.
 */
public class StandInNetwork {
    /** Off ("no fill") unless a test's own call turns it on. */
    public static boolean fill;
    /** The ad unit of every load asked for, in order. */
    public static final List<String> loads = new ArrayList<>();

    static void load(String adUnitId, MaxAdFormat format, Supplier<? extends MaxAdListener> listener) {
        loads.add(adUnitId);
        boolean filled = fill;
        new Handler(Looper.getMainLooper()).post(() -> {
            MaxAdListener current = listener.get();
            if (current == null) return;
            if (filled) current.onAdLoaded(new MaxAd(adUnitId, format));
            else current.onAdLoadFailed(adUnitId, new MaxError(204, "No fill"));
        });
    }
}
