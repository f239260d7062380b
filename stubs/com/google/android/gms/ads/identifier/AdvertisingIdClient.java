// Stand-in for Google Play services' AdvertisingIdClient (play-services-ads-identifier), a device service
// these machines lack. Only the members the Garsavan SDK calls. It answers from the device state that a test
// or the example sets with setDeviceAdvertisingId; by default the device has no advertising id, and the lookup
// fails as it does on a device without Play services.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import java.io.IOException;

public class AdvertisingIdClient {
    private static volatile Info deviceInfo;

    /** Sets this device's advertising id and its limit-ad-tracking choice; a null id removes it. */
    public static void setDeviceAdvertisingId(String id, boolean limitAdTrackingEnabled) {
        deviceInfo = id == null ? null : new Info(id, limitAdTrackingEnabled);
    }

    /**
     * Runs on any thread here; Play services throws IllegalStateException on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        Info info = deviceInfo;
        if (info == null) throw new IOException("No advertising id on this device");
        return info;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
