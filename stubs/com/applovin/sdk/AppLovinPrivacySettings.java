// Stand-in for the AppLovin MAX SDK (com.applovin.sdk.AppLovinPrivacySettings): written for this project from the
// calls its code makes, not the vendor's code. Consent and do-not-sell are kept on the SDK instance; the TCF
// statuses are read from the IAB TCF v2 keys a CMP writes to the default shared preferences.
package com.applovin.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class AppLovinPrivacySettings {
    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        AppLovinSdk.getInstance(context).hasUserConsent = hasUserConsent;
    }

    public static boolean hasUserConsent(Context context) {
        return Boolean.TRUE.equals(AppLovinSdk.getInstance(context).hasUserConsent);
    }

    public static boolean isUserConsentSet(Context context) {
        return AppLovinSdk.getInstance(context).hasUserConsent != null;
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
        AppLovinSdk.getInstance(context).doNotSell = doNotSell;
    }

    public static boolean isDoNotSell(Context context) {
        return Boolean.TRUE.equals(AppLovinSdk.getInstance(context).doNotSell);
    }

    public static Boolean getTcfVendorConsentStatus(int vendorId) {
        return bit("IABTCF_VendorConsents", vendorId);
    }

    public static Boolean getPurposeConsentStatus(int purposeId) {
        return bit("IABTCF_PurposeConsents", purposeId);
    }

    public static Boolean getSpecialFeatureOptInStatus(int specialFeatureId) {
        return bit("IABTCF_SpecialFeaturesOptIns", specialFeatureId);
    }

    /** Google's Additional Consent string "2~id.id.id~..." lists the consented ATP ids in its second part. */
    public static Boolean getAdditionalConsentStatus(int atpId) {
        String value = tcfString("IABTCF_AddtlConsent");
        if (value == null) return null;
        String[] parts = value.split("~");
        if (parts.length < 2) return false;
        for (String id : parts[1].split("\\.")) {
            if (id.equals(String.valueOf(atpId))) return true;
        }
        return false;
    }

    /** A TCF bit string: the character at position id (1-based) is '1' when consented; null when not stored. */
    private static Boolean bit(String key, int id) {
        String value = tcfString(key);
        if (value == null || id < 1 || id > value.length()) return null;
        return value.charAt(id - 1) == '1';
    }

    private static String tcfString(String key) {
        AppLovinSdk sdk = AppLovinSdk.current();
        if (sdk == null) return null;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(sdk.context);
        return preferences.getString(key, null);
    }
}
