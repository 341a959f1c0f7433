// Stand-in for the AppLovin MAX SDK, which is not served here: only what the SDK calls.
package com.applovin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/** The flags are kept in the app's SharedPreferences. */
public class AppLovinPrivacySettings {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("applovin_privacy", Context.MODE_PRIVATE);
    }

    public static void setHasUserConsent(boolean consent, Context context) { prefs(context).edit().putBoolean("consent", consent).apply(); }

    public static boolean hasUserConsent(Context context) { return prefs(context).getBoolean("consent", false); }

    public static void setDoNotSell(boolean doNotSell, Context context) { prefs(context).edit().putBoolean("do_not_sell", doNotSell).apply(); }

    public static boolean isDoNotSell(Context context) { return prefs(context).getBoolean("do_not_sell", false); }

    public static void setIsAgeRestrictedUser(boolean restricted, Context context) { prefs(context).edit().putBoolean("age_restricted", restricted).apply(); }

    public static boolean isAgeRestrictedUser(Context context) { return prefs(context).getBoolean("age_restricted", false); }
}
