package com.garsavan.ads.mediation

import com.applovin.sdk.AppLovinSdkConfiguration

/**
 * All fields default to off or null, so an instance built with no arguments disables the CMP flow
 * entirely; the terms and privacy alert needs both URIs as well as its flag set.
 */
data class GarsavanCmpFlowSettings(
    /** Whether CMP flow is enabled. **Note**: this is false by default (meaning: no consent-given alerts will be shown!!). **/
    val enabled: Boolean = false,
    
    /** 
     * Enable to show the Terms and Privacy Policy Flow in the app for users without a supported CMP implementation.
     * 
     * SDK will show the applicable terms and privacy policy links to the user in an alert.
     * The SDK will only show the terms and privacy policy alert to GDPR users if no supported CMP is detected (see [GarsavanApplovinFunctions.hasSupportedCmp]).
     * see [termsOfServiceUri] and [privacyPolicyUri]
     */
    val showTermsAndPrivacyPolicyAlertInGdpr: Boolean = false,
    
    /** Url to the privacy policy web page. Use this to enable Terms and Privacy Policy Flow. */
    val privacyPolicyUri: String? = null,

    /** Url to the terms of service web page. Use this to enable Terms and Privacy Policy Flow. */
    val termsOfServiceUri: String? = null,

    /** 
     * If set, will show the GDPR prompt regardless of geography (for testing purposes).
     * E.g.: ConsentFlowUserGeography.GDPR to show GDPR and ConsentFlowUserGeography.OTHER to not show it 
     * **/
    val debugUserGeography: AppLovinSdkConfiguration.ConsentFlowUserGeography? = null
)
