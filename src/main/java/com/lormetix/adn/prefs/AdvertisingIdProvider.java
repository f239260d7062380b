package com.lormetix.adn.prefs;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * The Play services advertising id, read by reflection so that play-services-ads-identifier stays
 * optional, as the attribution SDKs are. Empty until {@link #fetch} has read it, and when the user
 * limits ad tracking.
 */
public abstract class AdvertisingIdProvider {
    public static volatile String advertisingId = "";

    /**
     * Blocks on Play services; call it off the main thread.
     */
    public static void fetch(Context context) {
        try {
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            // A static method, so the receiver is null. Any failure (class absent, Play services
            // unavailable, a bad cast) leaves the previous value.
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            Method limited = info.getClass().getMethod("isLimitAdTrackingEnabled");
            // Limited tracking stores "" and so overwrites an id read earlier.
            advertisingId = (Boolean) limited.invoke(info) ? "" : (String) info.getClass().getMethod("getId").invoke(info);
        } catch (Throwable ignored) {
        }
    }

    public static String getAdvertisingId() {
        return advertisingId;
    }
}
