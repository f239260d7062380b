// Stand-in for the AppLovin MAX SDK's terms and privacy policy flow settings: written for this project from the
// calls its code makes, not the vendor's code. It keeps and returns what is set.
package com.applovin.sdk;

import android.net.Uri;

public final class AppLovinTermsAndPrivacyPolicyFlowSettings {
    private volatile boolean enabled;
    private volatile boolean showTermsAndPrivacyPolicyAlertInGdpr;
    private volatile Uri privacyPolicyUri;
    private volatile Uri termsOfServiceUri;
    private volatile AppLovinSdkConfiguration.ConsentFlowUserGeography debugUserGeography;

    AppLovinTermsAndPrivacyPolicyFlowSettings() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean shouldShowTermsAndPrivacyPolicyAlertInGdpr() {
        return showTermsAndPrivacyPolicyAlertInGdpr;
    }

    public void setShowTermsAndPrivacyPolicyAlertInGdpr(boolean show) {
        this.showTermsAndPrivacyPolicyAlertInGdpr = show;
    }

    public Uri getPrivacyPolicyUri() {
        return privacyPolicyUri;
    }

    public void setPrivacyPolicyUri(Uri uri) {
        this.privacyPolicyUri = uri;
    }

    public Uri getTermsOfServiceUri() {
        return termsOfServiceUri;
    }

    public void setTermsOfServiceUri(Uri uri) {
        this.termsOfServiceUri = uri;
    }

    public AppLovinSdkConfiguration.ConsentFlowUserGeography getDebugUserGeography() {
        return debugUserGeography;
    }

    public void setDebugUserGeography(AppLovinSdkConfiguration.ConsentFlowUserGeography geography) {
        this.debugUserGeography = geography;
    }
}
