// Stand-in for the obfuscated ad-SDK type com.yandex.mobile.ads.impl.ep0 (the SDK's log), as
// MediationInitializer2 calls it: a() logs a success, b() a failure, to android.util.Log. Not the vendor's code.
package com.yandex.mobile.ads.impl;

import android.util.Log;

public final class ep0 {
    public static final String TAG = "Mediation";

    private ep0() {
    }

    public static void a(String message) {
        Log.i(TAG, message);
    }

    public static void b(String message) {
        Log.w(TAG, message);
    }
}
