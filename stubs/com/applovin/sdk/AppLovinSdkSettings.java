// Stand-in for the AppLovin MAX SDK (com.applovin.sdk.AppLovinSdkSettings): written for this project from the
// calls its code makes, not the vendor's code. It keeps and returns what its callers read back.
package com.applovin.sdk;

import java.util.HashMap;
import java.util.Map;

public final class AppLovinSdkSettings {
    private volatile String userIdentifier;
    private volatile boolean muted;
    private final Map<String, String> extraParameters = new HashMap<>();
    private final AppLovinTermsAndPrivacyPolicyFlowSettings termsFlow = new AppLovinTermsAndPrivacyPolicyFlowSettings();

    AppLovinSdkSettings() {
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    /** Nothing here logs, so nothing is kept. */
    public void setVerboseLogging(boolean verboseLogging) {
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public synchronized void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public synchronized Map<String, String> getExtraParameters() {
        return new HashMap<>(extraParameters);
    }

    public AppLovinTermsAndPrivacyPolicyFlowSettings getTermsAndPrivacyPolicyFlowSettings() {
        return termsFlow;
    }
}
