// Stand-in for the AppLovin MAX SDK, which is not served here: only what the SDK calls.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
    private static AppLovinSdk instance;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private String mediationProvider;
    public boolean initialized;
    public int mediationDebuggerShows;
    public int creativeDebuggerShows;

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            getInstance(context).initialized = true;
            listener.onSdkInitialized(new AppLovinSdkConfiguration());
        });
    }

    public void setMediationProvider(String mediationProvider) { this.mediationProvider = mediationProvider; }

    public String getMediationProvider() { return mediationProvider; }

    public AppLovinSdkSettings getSettings() { return settings; }

    /**
     * Both debuggers only count their calls here, while the SDK opens a debugger screen.
     */
    public void showMediationDebugger() { mediationDebuggerShows++; }

    public void showCreativeDebugger() { creativeDebuggerShows++; }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
