// Stand-in for the AppLovin MAX SDK (com.applovin.sdk.AppLovinSdkConfiguration): written for this project from
// the calls its code makes, not the vendor's code. Its values come from the rules set on AppLovinStandIn.
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {

    public enum ConsentFlowUserGeography { UNKNOWN, GDPR, OTHER }

    public enum ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }

    private final AppLovinSdkSettings settings;

    AppLovinSdkConfiguration(AppLovinSdkSettings settings) {
        this.settings = settings;
    }

    public String getCountryCode() {
        return AppLovinStandIn.countryCode();
    }

    /** The debug geography of an enabled terms flow wins over the stand-in's rule. */
    public ConsentFlowUserGeography getConsentFlowUserGeography() {
        AppLovinTermsAndPrivacyPolicyFlowSettings terms = settings.getTermsAndPrivacyPolicyFlowSettings();
        if (terms.isEnabled() && terms.getDebugUserGeography() != null) return terms.getDebugUserGeography();
        return AppLovinStandIn.userGeography();
    }

    @Deprecated
    public ConsentDialogState getConsentDialogState() {
        switch (getConsentFlowUserGeography()) {
            case GDPR: return ConsentDialogState.APPLIES;
            case OTHER: return ConsentDialogState.DOES_NOT_APPLY;
            default: return ConsentDialogState.UNKNOWN;
        }
    }

    @Override
    public String toString() {
        return "AppLovinSdkConfiguration{countryCode=" + getCountryCode() + ", geography=" + getConsentFlowUserGeography() + "}";
    }
}
