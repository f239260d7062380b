// Stand-in for the LevelPlay SDK (com.unity3d.mediation.LevelPlay): written for this project from the calls its
// code makes, not the vendor's code. Init answers asynchronously on the main looper by the rule set on
// LevelPlayStandIn; consent and metadata are kept there.
package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;

public final class LevelPlay {
    private LevelPlay() {
    }

    public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
        LevelPlayStandIn.initRequest = request;
        new Handler(Looper.getMainLooper()).post(() -> {
            String error = LevelPlayStandIn.initError();
            if (error != null) {
                listener.onInitFailed(new LevelPlayInitError(error));
            } else {
                LevelPlayStandIn.initialized = true;
                listener.onInitSuccess(new LevelPlayConfiguration());
            }
        });
    }

    public static void addImpressionDataListener(LevelPlayImpressionDataListener listener) {
        if (!LevelPlayStandIn.impressionListeners.contains(listener)) LevelPlayStandIn.impressionListeners.add(listener);
    }

    public static void removeImpressionDataListener(LevelPlayImpressionDataListener listener) {
        LevelPlayStandIn.impressionListeners.remove(listener);
    }

    public static void setConsent(boolean consent) {
        LevelPlayStandIn.consent = consent;
    }

    public static void setMetaData(String key, String value) {
        LevelPlayStandIn.metaData.put(key, value);
    }
}
