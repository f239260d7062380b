// Stand-in for the LevelPlay SDK (com.unity3d.mediation.LevelPlay): written for this project from the calls its
// code makes, not the vendor's code. Init succeeds asynchronously on the main looper; consent and metadata are
// kept on LevelPlayStandIn.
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
        // Always succeeds here, whatever the app key; LevelPlay itself can call onInitFailed.
        new Handler(Looper.getMainLooper()).post(() -> {
            LevelPlayStandIn.initialized = true;
            listener.onInitSuccess(new LevelPlayConfiguration());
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
