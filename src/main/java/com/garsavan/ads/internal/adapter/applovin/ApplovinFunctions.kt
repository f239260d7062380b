/*
 * Exposes AppLovin MAX extras through GarsavanApplovinFunctions: consent and privacy queries, SDK
 * settings, the consent management (CMP) flow, event tracking and an ad-review listener. Every
 * method first checks that the configured mediation type is MAX and throws
 * IllegalArgumentException otherwise, so callers may use it only when MAX mediation is active. The
 * SDK instance comes from invoking applovinSdkProvider on each call rather than from a stored
 * field. Static AppLovin helpers use the stored context instead. Most CMP and consent-status
 * methods wrap the SDK call in runCatching, log through GarsavanLogger and return a fallback,
 * while the other methods let SDK exceptions reach the caller.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import android.content.Context

import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkUtils
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.util.GarsavanLogger

/**
 * Holds Applovin-specific extra functions like setting configuration to the SDK.
 */
internal class ApplovinFunctions(
    private val context: Context,
    private val applovinSdkProvider: () -> AppLovinSdk,
    private val mediationInfo: GarsavanMediationInfo,
    private val activityProvider: () -> Activity? = { null },
    private val reviewReporter: AppLovinAdReviewReporter? = null,
) : GarsavanApplovinFunctions {

    // Reads the flag through the static AppLovinPrivacySettings with the stored context, so it
    // does not depend on applovinSdkProvider being able to supply an SDK.
    override fun hasUserConsent(): Boolean {
        // The guard runs before any SDK access, so a non-MAX setup fails here with a message
        // naming the actual type rather than inside the SDK; the same check opens each method
        // below.
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call hasUserConsent: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
        return AppLovinPrivacySettings.hasUserConsent(context)
    }

    override fun isUserConsentSet(): Boolean {
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call isUserConsentSet: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
        return AppLovinPrivacySettings.isUserConsentSet(context)
    }

    override fun getConsentFlowUserGeography(): AppLovinSdkConfiguration.ConsentFlowUserGeography {
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call getConsentFlowUserGeography: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
        // Unlike the consent flags above, this goes through the SDK instance from
        // applovinSdkProvider, so the provider must be able to return an SDK when this is called.
        return applovinSdkProvider().configuration.consentFlowUserGeography
    }

    override fun setExtraParameter(key: String, value: String?) {
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call setExtraParameter: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
        // A null value is forwarded to the SDK settings unchanged, and the key is not validated
        // here.
        applovinSdkProvider().settings.setExtraParameter(key, value)
    }

    override fun showMediationDebugger() {
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call showMediationDebugger: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
        applovinSdkProvider().showMediationDebugger()
    }

    override fun isTablet(): Boolean {
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call isTablet: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
        // Needs only the stored context, not the SDK instance.
        return AppLovinSdkUtils.isTablet(context)
    }

    override fun setMuted(value: Boolean) {
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call setMuted: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
        // setMuted and isMuted write and read the same settings flag on whatever instance the
        // provider returns, so isMuted reflects setMuted only if both calls resolve to the same
        // SDK.
        applovinSdkProvider().settings.isMuted = value
    }

    override fun isMuted(): Boolean {
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call isMuted: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
        return applovinSdkProvider().settings.isMuted
    }

    override fun getAdaptiveBannerHeight(widthDp: Double): Double {
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call getAdaptiveBannerHeight: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
        // The width is truncated, not rounded, before the SDK computes the adaptive size; for
        // example 320.7 dp becomes 320, and the integer height the SDK returns for 320 is widened
        // to a Double.
        return MaxAdFormat.BANNER
            .getAdaptiveSize(widthDp.toInt(), context)
            .height
            .toDouble()
    }

    override fun isSuccessfullyInitialized(): Boolean {
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call isSuccessfullyInitialized: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
        // Reports the SDK's isInitialized flag as it stands; nothing here starts initialization.
        return applovinSdkProvider().isInitialized
    }

    override fun getCountryCode(): String {
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call getCountryCode: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }

        return applovinSdkProvider().configuration.countryCode
    }

    // The annotation passes a deprecation warning on to callers of this override, while the
    // suppression below silences the warning for the SDK's deprecated consentDialogState inside
    // it.
    @Deprecated(
        message = "Deprecated by ALSdk",
        level = DeprecationLevel.WARNING
    )
    @Suppress("DEPRECATION")
    override fun getConsentDialogState(): AppLovinSdkConfiguration.ConsentDialogState {
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call getConsentDialogState: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
        return applovinSdkProvider().configuration.consentDialogState
    }

    override fun showCmpForExistingUser() {
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call showCmpForExistingUser: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
        // An Activity from activityProvider wins; the stored context is used only if it is itself
        // an Activity. With the default provider, which returns null, a non-Activity context makes
        // this throw IllegalArgumentException.
        val activity = (activityProvider() ?: context as? Activity)
            ?: throw IllegalArgumentException(
                "showCmpForExistingUser requires an Activity. " +
                    "Set currentActivityProvider on DependencyContainer."
            )
        // Errors the CMP reports through the callback are only logged, and the caller is not told.
        // An exception thrown by the call itself is not caught here and reaches the caller.
        applovinSdkProvider().cmpService.showCmpForExistingUser(activity) { error ->
            if (error != null) {
                GarsavanLogger.error(TAG, "showCmpForExistingUser error: ${error.message}")
            }
        }
    }

    override fun showCmpForExistingUserWithCallback(onComplete: (error: String?) -> Unit) {
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call showCmpForExistingUserWithCallback: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
        val activity = (activityProvider() ?: context as? Activity)
            ?: throw IllegalArgumentException(
                "showCmpForExistingUserWithCallback requires an Activity. " +
                    "Set currentActivityProvider on DependencyContainer."
            )
        // Unlike showCmpForExistingUser, the SDK call is wrapped so that a thrown exception is
        // logged and reported through onComplete instead of propagating. A missing Activity above
        // still throws before this point.
        runCatching {
            applovinSdkProvider().cmpService.showCmpForExistingUser(activity) { error ->
                if (error != null) {
                    GarsavanLogger.error(TAG, "showCmpForExistingUserWithCallback error: ${error.message}")
                }
                // onComplete receives null when the CMP reports no error, and otherwise the
                // error's message.
                onComplete(error?.message)
            }
        }.getOrElse { throwable: Throwable ->
            GarsavanLogger.error(TAG, "showCmpForExistingUserWithCallback threw: ${throwable.message}", throwable)
            // A throwable whose message is null also reaches onComplete as null.
            onComplete(throwable.message)
        }
    }

    override fun hasSupportedCmp(): Boolean {
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call hasSupportedCmp: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
        // Any Throwable from the lookup, including one raised while obtaining the SDK, is logged
        // and turned into false.
        return runCatching { applovinSdkProvider().cmpService.hasSupportedCmp() }
            .getOrElse { throwable: Throwable ->
                GarsavanLogger.error(TAG, "hasSupportedCmp threw: ${throwable.message}", throwable)
                false
            }
    }

    override fun getTcfVendorConsentStatus(vendorId: Int): Boolean? {
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call getTcfVendorConsentStatus: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
        // This and the three status getters that follow share one pattern: a throwable from the
        // static privacy lookup is logged under the method's own name and the caller receives
        // null.
        return runCatching { AppLovinPrivacySettings.getTcfVendorConsentStatus(vendorId) }
            .getOrElse { throwable: Throwable ->
                GarsavanLogger.error(
                    TAG,
                    "getTcfVendorConsentStatus threw: ${throwable.message}",
                    throwable,
                )
                null
            }
    }

    override fun getAdditionalConsentStatus(atpId: Int): Boolean? {
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call getAdditionalConsentStatus: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
        return runCatching { AppLovinPrivacySettings.getAdditionalConsentStatus(atpId) }
            .getOrElse { throwable: Throwable ->
                GarsavanLogger.error(
                    TAG,
                    "getAdditionalConsentStatus threw: ${throwable.message}",
                    throwable,
                )
                null
            }
    }

    override fun getPurposeConsentStatus(purposeId: Int): Boolean? {
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call getPurposeConsentStatus: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
        return runCatching { AppLovinPrivacySettings.getPurposeConsentStatus(purposeId) }
            .getOrElse { throwable: Throwable ->
                GarsavanLogger.error(
                    TAG,
                    "getPurposeConsentStatus threw: ${throwable.message}",
                    throwable,
                )
                null
            }
    }

    override fun getSpecialFeatureOptInStatus(specialFeatureId: Int): Boolean? {
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call getSpecialFeatureOptInStatus: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
        return runCatching { AppLovinPrivacySettings.getSpecialFeatureOptInStatus(specialFeatureId) }
            .getOrElse { throwable: Throwable ->
                GarsavanLogger.error(
                    TAG,
                    "getSpecialFeatureOptInStatus threw: ${throwable.message}",
                    throwable,
                )
                null
            }
    }

    override fun setAdReviewCreativeIdListener(listener: ((creativeId: String, ad: GarsavanAd) -> Unit)?) {
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call setAdReviewCreativeIdListener: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
        // With no reviewReporter, the listener is silently dropped. Passing null clears any
        // listener already set on the reporter.
        reviewReporter?.listener = listener
    }

    override fun trackEvent(event: String, parameters: Map<String, String>?) {
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call trackEvent: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
        // An empty event name is rejected with IllegalArgumentException before the SDK is touched.
        require(event.isNotEmpty()) { "Cannot call trackEvent: event name is empty" }
        // Null parameters are replaced with an empty map, so the SDK never receives null.
        applovinSdkProvider().eventService.trackEvent(event, parameters ?: emptyMap())
    }

    private inline fun readPrivacyStatus(name: String, block: () -> Boolean): Boolean? {
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call $name: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
        return runCatching(block).getOrElse { throwable: Throwable ->
            GarsavanLogger.error(TAG, "$name threw: ${throwable.message}", throwable)
            null
        }
    }

    companion object {
        /**
         * Log tag passed to each GarsavanLogger.error call in this class.
         */
        private const val TAG = "ApplovinFunctions"
    }
}
