package com.garsavan.ads.mediation

import com.applovin.sdk.AppLovinSdkConfiguration
import com.garsavan.ads.GarsavanAd

/** Common Applovin functions that can be triggered */
interface GarsavanApplovinFunctions {
    // All of these are  Applovin related methods, but they are grouped together for a better clarity

    /** Sets an extra parameter */
    fun setExtraParameter(key: String, value: String?)

    /** Sets an Ad Review Creative ID Listener */
    fun setAdReviewCreativeIdListener(listener: ((String, GarsavanAd) -> Unit)?)

    /**
     * Reports whether SDK initialization completed successfully; check it before relying on the
     * configuration-backed values below.
     */
    fun isSuccessfullyInitialized(): Boolean

    /** See [AppLovinSdkConfiguration.getCountryCode] */
    fun getCountryCode(): String?

    /** Whether the device is a tablet */
    fun isTablet(): Boolean

    /** Height of an adaptive banner for the given width in dp */
    fun getAdaptiveBannerHeight(widthDp: Double): Double

    /** See [AppLovinSdkConfiguration.getConsentFlowUserGeography] */
    fun getConsentFlowUserGeography(): AppLovinSdkConfiguration.ConsentFlowUserGeography


    //
    // Privacy
    //

    /** Whether the user has given consent */
    fun hasUserConsent(): Boolean

    /** Whether the user consent has been set */
    fun isUserConsentSet(): Boolean

    /** Whether a CMP (Consent Management Platform) that is currently supported is present */
    fun hasSupportedCmp(): Boolean

    /**
     * See [AppLovinSdkConfiguration.getConsentDialogState]; it reports whether the consent dialog
     * applies to this user.
     */
    fun getConsentDialogState(): AppLovinSdkConfiguration.ConsentDialogState

    /**
     * Null means no status is known for this id, which is distinct from an explicit false for a
     * denied consent.
     */
    fun getPurposeConsentStatus(purposeId: Int): Boolean?
    fun getTcfVendorConsentStatus(vendorId: Int): Boolean?
    fun getSpecialFeatureOptInStatus(specialFeatureId: Int): Boolean?
    fun getAdditionalConsentStatus(atpId: Int): Boolean?




    /**
     * Shows the interactive mediation debugger.
     *
     * The debugger allows for easy integration and configuration verification with all mediated networks.
     * Make sure that your user is **NOT** in the **COPPA region** or the **CCPA opt-out state** before calling this method!
     */
    fun showMediationDebugger()

    /**
     * Updates "user consent" if there is a [GarsavanCmpFlowSettings] on [GarsavanSdkSettings] where
     * [GarsavanCmpFlowSettings.enabled] is true, to let Applovin know that the user has given consent.
     */
    fun showCmpForExistingUser()

    /**
     * Updates "user consent" if there is a [GarsavanCmpFlowSettings] on [GarsavanSdkSettings] where
     * [GarsavanCmpFlowSettings.enabled] is true, to let Applovin know that the user has given consent.
     * Accepts callback
     */
    fun showCmpForExistingUserWithCallback(onComplete: (error: String?) -> Unit)


    /**
     * Forwards a named event with string-only parameters; pass an empty map when the event has no
     * parameters.
     */
    fun trackEvent(event: String, parameters: Map<String, String>?)


    /**
     * Read-write, so callers can toggle muting of ad audio at runtime rather than fixing it once
     * at setup.
     */
    fun setMuted(value: Boolean)
    fun isMuted(): Boolean
}
