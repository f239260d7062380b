package com.lormetix.adn.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;

import com.lormetix.adn.prefs.PrefsStore;

import java.util.UUID;

/**
 * The host app as the ad server sees it: its SDK app id, name, package, version and target SDK,
 * plus this run of it (session id, running time) and how often it has been opened. Built once when
 * the SDK starts; each start counts as one open.
 */
public class MediaInfo {
    public static final String OPEN_COUNT_KEY = "app_open_cnt";

    public final String appId;
    public final String appName;
    public final String bundleName;
    public final String appVersion;
    public final int targetSdkVersion;
    /**
     * Fixed when this object is built, so one value per SDK start.
     */
    public final String sessionId = UUID.randomUUID().toString();
    /**
     * elapsedRealtime counts deep sleep and ignores wall-clock changes, so running time never
     * jumps.
     */
    public final long startElapsed = SystemClock.elapsedRealtime();
    public final int appOpenCount;

    public MediaInfo(Context context, String appId) {
        // A null app id is stored as "".
        this.appId = appId == null ? "" : appId;
        String name = "";
        String bundle = "";
        String version = "";
        int target = 0;
        int opens = 0;
        // Without a context all fields stay empty or zero and the stored open count is not
        // touched.
        if (context != null) {
            bundle = context.getPackageName();
            ApplicationInfo info = context.getApplicationInfo();
            target = info.targetSdkVersion;
            // A failed label lookup leaves the name "", and a failed package lookup leaves the
            // version "", without stopping construction.
            try {
                CharSequence label = context.getPackageManager().getApplicationLabel(info);
                name = label == null ? "" : label.toString();
            } catch (Throwable ignored) {
            }
            try {
                PackageInfo pkg = context.getPackageManager().getPackageInfo(bundle, 0);
                version = pkg.versionName == null ? "" : pkg.versionName;
            } catch (Throwable ignored) {
            }
            // Each constructed MediaInfo adds one to the stored count; the first ever gives 1.
            opens = PrefsStore.getInt(OPEN_COUNT_KEY, 0) + 1;
            PrefsStore.putInt(OPEN_COUNT_KEY, opens);
        }
        this.appName = name;
        this.bundleName = bundle;
        this.appVersion = version;
        this.targetSdkVersion = target;
        this.appOpenCount = opens;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getBundleName() {
        return bundleName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public int getTargetSdkVersion() {
        return targetSdkVersion;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Milliseconds since the SDK started in this process.
     */
    public long getAppRunningTime() {
        // Measured from this object's creation.
        return SystemClock.elapsedRealtime() - startElapsed;
    }

    public int getAppOpenCount() {
        return appOpenCount;
    }
}
