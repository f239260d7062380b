package com.lormetix.adn.model;

import org.json.JSONObject;

/**
 * The advertised app of an ad ({@code app_info} in the campaign): its package and whether the ad
 * leads to a download of it.
 */
public class AppInfo {
    public final String packageName;
    public final boolean downloadable;

    public AppInfo(String packageName, boolean downloadable) {
        this.packageName = packageName;
        this.downloadable = downloadable;
    }

    /**
     * Null when the campaign has no app info.
     */
    public static AppInfo fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        // Missing fields give an empty package name and not downloadable, so an empty app_info
        // object still yields an AppInfo, never null.
        return new AppInfo(json.optString("package_name", ""), json.optBoolean("downloadable", false));
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isDownloadable() {
        return downloadable;
    }
}
