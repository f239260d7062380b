// Stand-in for the AppLovin MAX SDK (com.applovin.sdk.AppLovinSdk): written for this project from the calls its
// code makes, not the vendor's code. It keeps what is set and initializes asynchronously on the main looper.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AppLovinSdk {

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;

    final Context context;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration(settings);
    private final AppLovinCmpService cmpService = new AppLovinCmpService();
    private final AppLovinEventService eventService = new AppLovinEventService();
    private volatile boolean initialized;
    volatile AppLovinSdkInitializationConfiguration initializationConfiguration;
    volatile Boolean hasUserConsent;
    volatile Boolean doNotSell;
    volatile int mediationDebuggerShows;

    private AppLovinSdk(Context context) {
        this.context = context;
    }

    /** One instance per application: a new Application (as in each Robolectric test) gets a fresh SDK. */
    public static synchronized AppLovinSdk getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new AppLovinSdk(app);
        }
        return instance;
    }

    /** The instance last handed out, for the static calls that take no Context. */
    static synchronized AppLovinSdk current() {
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinCmpService getCmpService() {
        return cmpService;
    }

    public AppLovinEventService getEventService() {
        return eventService;
    }

    public void initialize(AppLovinSdkInitializationConfiguration config, SdkInitializationListener listener) {
        initializationConfiguration = config;
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            if (listener != null) listener.onSdkInitialized(configuration);
        });
    }

    /**
     * Only counts calls here; the real SDK opens its mediation debugger screen.
     */
    public void showMediationDebugger() {
        mediationDebuggerShows++;
    }
}
