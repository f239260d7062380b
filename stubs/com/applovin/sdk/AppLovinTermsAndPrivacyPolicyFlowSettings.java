// Stand-in for the AppLovin MAX SDK's terms and privacy policy flow settings: written for this project from the
// calls its code makes, not the vendor's code. It keeps and returns what its callers read back.
package com.applovin.sdk;

import android.net.Uri;

public final class AppLovinTermsAndPrivacyPolicyFlowSettings {
    private volatile boolean enabled;
    private volatile Uri privacyPolicyUri;
    private volatile AppLovinSdkConfiguration.ConsentFlowUserGeography debugUserGeography;

    AppLovinTermsAndPrivacyPolicyFlowSettings() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** No flow is shown here, so the alert choice is not kept. */
    public void setShowTermsAndPrivacyPolicyAlertInGdpr(boolean show) {
    }

    public Uri getPrivacyPolicyUri() {
        return privacyPolicyUri;
    }

    public void setPrivacyPolicyUri(Uri uri) {
        this.privacyPolicyUri = uri;
    }

    /** No flow is shown here, so the terms page is not kept. */
    public void setTermsOfServiceUri(Uri uri) {
    }

    public AppLovinSdkConfiguration.ConsentFlowUserGeography getDebugUserGeography() {
        return debugUserGeography;
    }

    public void setDebugUserGeography(AppLovinSdkConfiguration.ConsentFlowUserGeography geography) {
        this.debugUserGeography = geography;
    }
}
