// Stand-in for the AppLovin MAX SDK's CMP service: written for this project from the calls its code makes, not the
// vendor's code. Whether a supported CMP is present is a rule set on AppLovinStandIn; the flow completes
// asynchronously on the main looper.
package com.applovin.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class AppLovinCmpService {

    public interface OnCompletedListener {
        void onCompleted(AppLovinCmpError error);
    }

    volatile int shows;

    AppLovinCmpService() {
    }

    public boolean hasSupportedCmp() {
        return AppLovinStandIn.supportedCmp();
    }

    public void showCmpForExistingUser(Activity activity, OnCompletedListener listener) {
        boolean supported = hasSupportedCmp();
        if (supported) shows++;
        // This stub shows no form and only reports the result. The SDK presents the CMP's consent
        // flow over the activity.
        new Handler(Looper.getMainLooper()).post(() -> listener.onCompleted(
            supported ? null : new AppLovinCmpError("No supported CMP is integrated")));
    }
}
