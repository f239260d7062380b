package com.garsavan.unity_bridge

import com.applovin.sdk.AppLovinSdkConfiguration
import com.garsavan.GarsavanInitCallback
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanSdk
import com.garsavan.ads.CallbackDelivery
import com.garsavan.ads.GarsavanAdConfig
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanAdsShowCmpCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.util.GarsavanLogger
import com.garsavan.unity_bridge.internal.UnityBanners
import com.unity3d.player.UnityPlayer
import java.io.UnsupportedEncodingException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Unity-facing static entry point into the native Garsavan Android SDK.
 *
 * **Argument conventions:**
 *   - `showInterstitial` / `showRewarded` take `customData: String?` as the 3rd
 *     positional arg.
 *   - `loadInterstitial(id, overrideBidFloor: Double, callback)` and
 *     `loadRewarded(id, overrideBidFloor: Double, callback)` accept a Double
 *     sentinel instead of a nullable Double: a negative value means no override.
 */
object UnityBridge {

    private const val TAG = "UnityBridge"

    /** Resolve the current Unity activity on demand. */
    private val activity get() = UnityPlayer.currentActivity

    /**
     * Initialize the Garsavan SDK with the given init config, optional mediation
     * info (null means analytics-only), optional CMP flow settings and the
     * Unity-side init callback.
     */
    @JvmStatic
    @Synchronized
    @Throws(UnsupportedEncodingException::class)
    fun initializeWithUnitySdkVersion(
        initConfigJson: String,
        mediationInfoJson: String?,
        callback: GarsavanInitCallback,
        cmpFlowSettingsJson: String?,
        onCmpFlowComplete: GarsavanAdsShowCmpCallback?,
        unitySdkVersion: String?
    ) {
        // The CMP settings are parsed first. They never throw, so only the init config and
        // mediation info parsing below can abort this call before anything reaches the SDK.
        val cmpFlowSettings = parseCmpFlowSettings(cmpFlowSettingsJson)
        val initConfig = parseInitConfig(initConfigJson)
        val mediationInfo = mediationInfoJson?.let { parseMediationInfo(it) } // null → analytics-only
        // A blank version string is normalized to null, so "" and "  " are reported the same as no
        // version.
        val unitySdkVersionNormalized = unitySdkVersion?.takeIf(String::isNotBlank)

        GarsavanLogger.info(
            TAG,
            "initializeWithUnitySdkVersion: ${initConfig.appId} " +
                "(analytics-only: ${mediationInfo == null}, " +
                "cmp=${cmpFlowSettings != null}, " +
                "unity=${unitySdkVersionNormalized ?: "n/a"})"
        )

        // Seed DI container with Unity's activity provider so the native SDK can
        // resolve the current activity.
        DependencyContainer.currentActivityProvider = { activity }

        // This needs a current Unity activity. If currentActivity is null here, the call throws
        // before the SDK is initialized.
        val applicationContext = activity.applicationContext
        GarsavanSdk.initialize(
            applicationContext,
            initConfig,
            mediationInfo,
            callback,
            cmpFlowSettings,
            if (onCmpFlowComplete != null) {
                { consentFlowEndStatus -> onCmpFlowComplete.onComplete(consentFlowEndStatus) }
            } else {
                null
            },
            unitySdkVersionNormalized
        )
    }

    /** Version of this native SDK. */
    @JvmStatic
    fun getNativeSdkVersion(): String {
        return "2.5.1"
    }

    // ── Banner ───────────────────────────────────────────────────────────────

    /** Manages all banner ad views in the current Unity session. */
    private val bannerManager: UnityBanners by lazy { UnityBanners(activity, false) }

    /** Manages all MREC ad views in the current Unity session, separately from banners. */
    private val mrecManager: UnityBanners by lazy { UnityBanners(activity, true) }

    /** Banner ad view at a named position. */
    @JvmStatic
    @Synchronized
    fun createBannerWithPosition(
        adUnitId: String,
        position: String,
        callback: GarsavanAdsAdViewCallback
    ) = bannerManager.createAdView(
        adUnitId,
        UnityBanners.AdViewPosition.fromString(position),
        callback
    )

    /** Banner ad view at explicit (x, y) coordinates. */
    @JvmStatic
    @Synchronized
    fun createBannerWithCoords(
        adUnitId: String,
        xCoordinate: Double,
        yCoordinate: Double,
        callback: GarsavanAdsAdViewCallback
    ) = bannerManager.createAdView(
        adUnitId,
        xCoordinate,
        yCoordinate,
        callback
    )

    @JvmStatic
    @Synchronized
    fun showBanner(adUnitId: String) = bannerManager.show(adUnitId)

    @JvmStatic
    @Synchronized
    fun hideBanner(adUnitId: String)  = bannerManager.hide(adUnitId)

    @JvmStatic
    @Synchronized
    fun loadBanner(adUnitId: String)  = bannerManager.load(adUnitId)

    @JvmStatic
    @Synchronized
    fun startBannerAutoRefresh(adUnitId: String) = bannerManager.startAutoRefresh(adUnitId)

    @JvmStatic
    @Synchronized
    fun stopBannerAutoRefresh(adUnitId: String)  = bannerManager.stopAutoRefresh(adUnitId)

    @JvmStatic
    @Synchronized
    fun destroyBanner(adUnitId: String)  = bannerManager.destroy(adUnitId)

    /** Sets the width in dp of the banner for [adUnitId]. */
    @JvmStatic
    @Synchronized
    fun setBannerWidth(adUnitId: String, widthDp: Float) =
        bannerManager.setWidth(adUnitId, widthDp)

    /** Adaptive banner height in dp for the given width in dp. */
    @JvmStatic
    @Synchronized
    fun getAdaptiveBannerHeight(widthDp: Double): Double =
        bannerManager.getAdaptiveBannerHeight(widthDp)

    @JvmStatic
    @Synchronized
    fun getBannerLayout(adUnitId: String): String = bannerManager.getAdViewLayout(adUnitId)

    @JvmStatic
    @Synchronized
    fun setBannerBackgroundColor(adUnitId: String, hexColorCode: String) =
        bannerManager.setBackgroundColor(adUnitId, hexColorCode)

    @JvmStatic
    @Synchronized
    fun setBannerPlacement(adUnitId: String, placement: String?) =
        bannerManager.setPlacement(adUnitId, placement)

    @JvmStatic
    @Synchronized
    fun updateBannerPosition(adUnitId: String, position: String) =
        bannerManager.updateAdPosition(adUnitId, position)

    @JvmStatic
    @Synchronized
    fun updateBannerPositionCoordinates(adUnitId: String, xCoordinate: Double, yCoordinate: Double) =
        bannerManager.updateAdPosition(adUnitId, xCoordinate, yCoordinate)

    @JvmStatic
    @Synchronized
    fun setBannerExtraParameter(adUnitId: String, key: String, value: String?) =
        bannerManager.setExtraParameterForKey(adUnitId, key, value)

    @JvmStatic
    @Synchronized
    fun setBannerLocalExtraParameter(adUnitId: String, key: String, value: Any?) =
        bannerManager.setLocalExtraParameterForKey(adUnitId, key, value.parseJsonIfString())

    @JvmStatic
    @Synchronized
    fun setBannerCustomData(adUnitId: String, value: String?) =
        bannerManager.setCustomData(adUnitId, value)

    // ── MREC ─────────────────────────────────────────────────────────────────

    /** MREC ad view at a named position. */
    @JvmStatic
    @Synchronized
    fun createMrecWithPosition(
        adUnitId: String,
        position: String,
        callback: GarsavanAdsAdViewCallback
    ) = mrecManager.createAdView(
        adUnitId,
        UnityBanners.AdViewPosition.fromString(position),
        callback
    )

    /** MREC ad view at explicit (x, y) coordinates. */
    @JvmStatic
    @Synchronized
    fun createMrecWithCoords(
        adUnitId: String,
        xCoordinate: Double,
        yCoordinate: Double,
        callback: GarsavanAdsAdViewCallback
    ) = mrecManager.createAdView(
        adUnitId,
        xCoordinate,
        yCoordinate,
        callback
    )

    @JvmStatic
    @Synchronized
    fun showMrec(adUnitId: String) = mrecManager.show(adUnitId)

    @JvmStatic
    @Synchronized
    fun hideMrec(adUnitId: String)  = mrecManager.hide(adUnitId)

    @JvmStatic
    @Synchronized
    fun loadMrec(adUnitId: String)  = mrecManager.load(adUnitId)

    @JvmStatic
    @Synchronized
    fun startMrecAutoRefresh(adUnitId: String) = mrecManager.startAutoRefresh(adUnitId)

    @JvmStatic
    @Synchronized
    fun stopMrecAutoRefresh(adUnitId: String)  = mrecManager.stopAutoRefresh(adUnitId)

    @JvmStatic
    @Synchronized
    fun destroyMrec(adUnitId: String)  = mrecManager.destroy(adUnitId)

    @JvmStatic
    @Synchronized
    fun setMrecPlacement(adUnitId: String, placement: String?) =
        mrecManager.setPlacement(adUnitId, placement)

    @JvmStatic
    @Synchronized
    fun getMrecLayout(adUnitId: String): String = mrecManager.getAdViewLayout(adUnitId)

    @JvmStatic
    @Synchronized
    fun updateMrecPosition(adUnitId: String, position: String) =
        mrecManager.updateAdPosition(adUnitId, position)

    @JvmStatic
    @Synchronized
    fun updateMrecPositionCoordinates(adUnitId: String, xCoordinate: Double, yCoordinate: Double) =
        mrecManager.updateAdPosition(adUnitId, xCoordinate, yCoordinate)

    @JvmStatic
    @Synchronized
    fun setMrecExtraParameter(adUnitId: String, key: String, value: String?) =
        mrecManager.setExtraParameterForKey(adUnitId, key, value)

    @JvmStatic
    @Synchronized
    fun setMrecLocalExtraParameter(adUnitId: String, key: String, value: Any?) =
        mrecManager.setLocalExtraParameterForKey(adUnitId, key, value.parseJsonIfString())

    @JvmStatic
    @Synchronized
    fun setMrecCustomData(adUnitId: String, value: String?) =
        mrecManager.setCustomData(adUnitId, value)

    // ── Analytics events ─────────────────────────────────────────────────────

    @JvmStatic
    @Synchronized
    fun logPurchaseEvent(
        productId: String,
        currencyCode: String,
        totalAmount: Double,
        status: String,
        errorCode: String?,
        referenceId: String?,
        customPayloadJson: String?
    ) {
        GarsavanSdk.analytics.logPurchaseEvent(
            productId, currencyCode, totalAmount, status, errorCode, referenceId, customPayloadJson
        )
    }

    @JvmStatic
    @Synchronized
    fun logSessionStartEvent(customPayloadJson: String?) =
        GarsavanSdk.analytics.logSessionStartEvent(customPayloadJson)

    @JvmStatic
    @Synchronized
    fun logInstallEvent(customPayloadJson: String?) =
        GarsavanSdk.analytics.logInstallEvent(customPayloadJson)

    @JvmStatic
    @Synchronized
    fun logImpressionEvent(
        value: Double,
        type: String,
        mediator: String,
        source: String,
        placement: String?,
        customPayloadJson: String?
    ) {
        GarsavanSdk.analytics.logImpressionEvent(
            value, type, mediator, source, placement, customPayloadJson
        )
    }

    @JvmStatic
    @Synchronized
    fun logCustomEvent(eventType: String, customPayloadJson: String?) =
        GarsavanSdk.analytics.logCustomEvent(eventType, customPayloadJson)

    /**
     * Track an event via `GarsavanSdk.ads.max.trackEvent`.
     * Pass [parametersJson] as a JSON object string (e.g.
     * `{"level_name":"level_1","score":42}`) or null/blank for no parameters.
     * Failures are logged, not thrown.
     */
    @JvmStatic
    @Synchronized
    fun trackEvent(eventName: String, parametersJson: String?) = runCatching {
        // parseStringMap never throws; malformed parameters become null, and the event is still
        // tracked without parameters. runCatching here only traps failures from trackEvent itself.
        GarsavanSdk.ads.max.trackEvent(eventName, parseStringMap(parametersJson))
    }.onFailure { e ->
        GarsavanLogger.error(TAG, "trackEvent failed: ${e.message}", e)
    }.let { Unit }

    @JvmStatic
    @Synchronized
    fun logFullStateUpdateEvent(userStateAttributesJson: String) =
        GarsavanSdk.analytics.logFullStateUpdateEvent(userStateAttributesJson)

    @JvmStatic
    @Synchronized
    fun logPartialStateUpdateEvent(userStateAttributesJson: String) =
        GarsavanSdk.analytics.logPartialStateUpdateEvent(userStateAttributesJson)

    @JvmStatic
    fun setRevenueCallbackDelivery(mode: String) {
        // The match is exact and case-sensitive against the enum constant names. An unknown mode
        // is logged and leaves the current delivery setting unchanged.
        val delivery = CallbackDelivery.entries.firstOrNull { it.name == mode }
        if (delivery == null) {
            GarsavanLogger.warn(TAG, "Unknown revenue callback delivery mode: $mode")
            return
        }
        GarsavanAds.revenueCallbackDelivery = delivery
    }

    // ── Interstitial / Rewarded ──────────────────────────────────────────────

    @JvmStatic
    fun showInterstitial(
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback
    ) = GarsavanSdk.ads.showInterstitial(
        activity,
        adUnitId,
        placementId,
        customData,
        callback
    )

    @JvmStatic
    fun showRewarded(
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback
    ) = GarsavanSdk.ads.showRewarded(
        activity,
        adUnitId,
        placementId,
        customData,
        callback
    )

    // ── Load API ─────────────────────────────────────────────────────────────

    @JvmStatic
    @Synchronized
    fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback) =
        GarsavanSdk.ads.loadInterstitial(adUnitId, callback)

    @JvmStatic
    @Synchronized
    fun loadInterstitial(
        adUnitId: String,
        overrideBidFloor: Double,
        callback: GarsavanAdsLoadCallback
    ) {
        // Any value of 0.0 or above is treated as an override, including 0.0 itself. A negative
        // value such as -1.0 sends a null config, which means no override. NaN also fails the
        // comparison and is treated as no override.
        val config = if (overrideBidFloor >= 0.0) {
            GarsavanAdConfig.Builder().setOverrideBidFloor(overrideBidFloor).build()
        } else {
            null
        }
        GarsavanSdk.ads.loadInterstitial(
            adUnitId,
            config,
            callback
        )
    }

    @JvmStatic
    @Synchronized
    fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback) =
        GarsavanSdk.ads.loadRewarded(adUnitId, callback)

    @JvmStatic
    @Synchronized
    fun loadRewarded(
        adUnitId: String,
        overrideBidFloor: Double,
        callback: GarsavanAdsLoadCallback
    ) {
        // The sentinel rule matches loadInterstitial: values of 0.0 or above override the floor,
        // and a negative value or NaN sends a null config.
        val config = if (overrideBidFloor >= 0.0) {
            GarsavanAdConfig.Builder().setOverrideBidFloor(overrideBidFloor).build()
        } else {
            null
        }
        GarsavanSdk.ads.loadRewarded(
            adUnitId,
            config,
            callback
        )
    }

    @JvmStatic
    fun isInterstitialReady(adUnitId: String): Boolean = GarsavanSdk.ads.isInterstitialReady(adUnitId)

    @JvmStatic
    fun isRewardedReady(adUnitId: String): Boolean = GarsavanSdk.ads.isRewardedReady(adUnitId)

    // ── Runtime toggles ─────────────────────────────────────────────────────

    @JvmStatic
    fun setLogEnabled(enabled: Boolean) { GarsavanLogger.enableLogs = enabled }

    @JvmStatic
    fun setHasUserConsent(isConsent: Boolean) =
        GarsavanAds.privacySettings.setHasUserConsent(isConsent, activity)

    @JvmStatic
    fun setDoNotSell(isDoNotSell: Boolean) =
        GarsavanAds.privacySettings.setDoNotSell(isDoNotSell, activity)

    @JvmStatic
    @Synchronized
    fun setInterstitialExtraParameter(adUnitId: String, key: String, value: String?) =
        GarsavanSdk.ads.setInterstitialExtraParameter(adUnitId, key, value)

    @JvmStatic
    @Synchronized
    fun setInterstitialLocalExtraParameter(adUnitId: String, key: String, value: Any?) =
        GarsavanSdk.ads.setInterstitialLocalExtraParameter(adUnitId, key, value)

    @JvmStatic
    @Synchronized
    fun setRewardedAdExtraParameter(adUnitId: String, key: String, value: String?) =
        GarsavanSdk.ads.setRewardedAdExtraParameter(adUnitId, key, value)

    @JvmStatic
    @Synchronized
    fun setRewardedAdLocalExtraParameter(adUnitId: String, key: String, value: Any?) =
        GarsavanSdk.ads.setRewardedAdLocalExtraParameter(adUnitId, key, value)

    // ── GarsavanSdk.ads.max delegates ─────────────────────────────────────────

    @JvmStatic
    @Synchronized
    fun setExtraParameter(key: String, value: String?) =
        GarsavanSdk.ads.max.setExtraParameter(key, value)

    /** Shows the CMP flow for an existing user. */
    @JvmStatic
    @Synchronized
    fun showCmpForExistingUser() = GarsavanSdk.ads.max.showCmpForExistingUser()

    /** Variant of [showCmpForExistingUser] that reports completion via [callback]. */
    @JvmStatic
    @Synchronized
    fun showCmpForExistingUserWithCallback(callback: GarsavanAdsShowCmpCallback) =
        GarsavanSdk.ads.max.showCmpForExistingUserWithCallback { consentFlowEndStatus -> callback.onComplete(consentFlowEndStatus) }

    /** Whether a supported Consent Management Platform is available. */
    @JvmStatic
    @Synchronized
    fun hasSupportedCmp(): Boolean = GarsavanSdk.ads.max.hasSupportedCmp()

    // ── CMP consent status getters ──
    // Each getter returns the Int representation of `Boolean?`: `1` (true),
    // `0` (false), or `-1` (null / not determined).

    /** CMP-derived TCF vendor consent by IAB TCF vendor ID. Returns 1 (true) / 0 (false) / -1 (null). */
    @JvmStatic
    @Synchronized
    fun getTcfVendorConsentStatus(vendorId: Int): Int =
        toTriState(GarsavanSdk.ads.max.getTcfVendorConsentStatus(vendorId))

    /** CMP-derived Google Additional Consent Provider status by ATP ID. Returns 1 (true) / 0 (false) / -1 (null). */
    @JvmStatic
    @Synchronized
    fun getAdditionalConsentStatus(atpId: Int): Int =
        toTriState(GarsavanSdk.ads.max.getAdditionalConsentStatus(atpId))

    /** CMP-derived IAB TCF purpose consent status by purpose ID. Returns 1 (true) / 0 (false) / -1 (null). */
    @JvmStatic
    @Synchronized
    fun getPurposeConsentStatus(purposeId: Int): Int =
        toTriState(GarsavanSdk.ads.max.getPurposeConsentStatus(purposeId))

    /** CMP-derived IAB TCF special-feature opt-in status by special feature ID. Returns 1 (true) / 0 (false) / -1 (null). */
    @JvmStatic
    @Synchronized
    fun getSpecialFeatureOptInStatus(specialFeatureId: Int): Int =
        toTriState(GarsavanSdk.ads.max.getSpecialFeatureOptInStatus(specialFeatureId))

    /** Register (or unregister with null) a global creative-ID listener for ad review. */
    @JvmStatic
    @Synchronized
    fun setAdReviewCreativeIdListener(listener: UnityAdReviewListener?) {
        // Null is passed through explicitly to clear the listener. Otherwise the Unity listener is
        // wrapped in a lambda that forwards every creative ID together with its ad.
        if (listener == null) {
            GarsavanSdk.ads.max.setAdReviewCreativeIdListener(null)
        } else {
            GarsavanSdk.ads.max.setAdReviewCreativeIdListener { creativeId, ad ->
                listener.onCreativeIdGenerated(creativeId, ad)
            }
        }
    }

    /** Map a CMP-derived nullable consent state to the Unity/C# tri-state Int convention. */
    private fun toTriState(consent: Boolean?): Int = when (consent) {
        true -> 1
        false -> 0
        null -> -1
    }

    /** Launch the MAX mediation-debugger panel. */
    @JvmStatic
    @Synchronized
    fun showMediationDebugger() = GarsavanSdk.ads.max.showMediationDebugger()

    /** Whether the current device is a tablet. */
    @JvmStatic
    @Synchronized
    fun isTablet(): Boolean = GarsavanSdk.ads.max.isTablet()

    /** Set the MAX SDK-wide mute setting. */
    @JvmStatic
    @Synchronized
    fun setMuted(value: Boolean) = GarsavanSdk.ads.max.setMuted(value)

    /** Current MAX SDK-wide mute setting. */
    @JvmStatic
    @Synchronized
    fun isMuted(): Boolean = GarsavanSdk.ads.max.isMuted()

    /** Whether MAX mediation initialized successfully. */
    @JvmStatic
    @Synchronized
    fun isSuccessfullyInitialized(): Boolean = GarsavanSdk.ads.max.isSuccessfullyInitialized()

    /** Country code reported by MAX. */
    @JvmStatic
    @Synchronized
    fun getCountryCode(): String? = GarsavanSdk.ads.max.getCountryCode()

    /** Consent dialog state reported by MAX. */
    @JvmStatic
    @Synchronized
    fun getConsentDialogState(): AppLovinSdkConfiguration.ConsentDialogState? =
        GarsavanSdk.ads.max.getConsentDialogState()

    // ── Private helpers ──────────────────────────────────────────────────────

    /** Parse a [GarsavanInitConfig] from a JSON string handed from Unity. */
    private fun parseInitConfig(json: String): GarsavanInitConfig {
        // Unlike the optional payloads, the init config is mandatory. An empty string, malformed
        // JSON, or a missing apiKey or appId throws an exception to Unity rather than returning
        // null.
        require(json.isNotEmpty()) { "initConfigJson cannot be empty" }
        val obj = Json.parseToJsonElement(json).jsonObject
        val apiKey = obj["apiKey"]?.jsonPrimitive?.content
            ?: error("apiKey is required in initConfigJson")
        val appId = obj["appId"]?.jsonPrimitive?.content
            ?: error("appId is required in initConfigJson")
        // A missing userId and a JSON null value both stay null.
        val userId = obj["userId"]?.jsonPrimitive?.contentOrNull
        return GarsavanInitConfig(apiKey, appId, userId)
    }

    /**
     * Parse a [GarsavanCmpFlowSettings] from JSON. Returns null when the payload
     * is null / empty or cannot be parsed. Optional fields are read
     * permissively: missing keys fall back to defaults.
     */
    private fun parseCmpFlowSettings(json: String?): GarsavanCmpFlowSettings? {
        if (json.isNullOrEmpty()) return null
        // Any parse failure is logged and turns into null, so bad CMP JSON never stops
        // initialization. Initialization then runs as if no CMP settings had been passed.
        return runCatching {
            val obj = Json.parseToJsonElement(json).jsonObject
            // debugUserGeography is matched case-insensitively against the AppLovin
            // enum names; unknown values become null.
            val geographyRaw = obj["debugUserGeography"]?.jsonPrimitive?.content
            // The raw value is upper-cased before valueOf, so "gdpr" and "GDPR" resolve the same.
            // An unknown name is caught by the inner runCatching and becomes a null geography,
            // leaving the other settings intact.
            val geography = geographyRaw?.uppercase()?.let {
                runCatching {
                    AppLovinSdkConfiguration.ConsentFlowUserGeography.valueOf(
                        it
                    )
                }.getOrNull()
            }

            GarsavanCmpFlowSettings(
                obj["enabled"]?.jsonPrimitive?.content?.toBooleanStrictOrNull()
                    ?: false,
                obj["showTermsAndPrivacyPolicyAlertInGdpr"]?.jsonPrimitive?.content?.toBooleanStrictOrNull()
                    ?: false,
                obj["privacyPolicyUri"]?.jsonPrimitive?.contentOrNull,
                obj["termsOfServiceUri"]?.jsonPrimitive?.contentOrNull,
                geography
            )
        }.onFailure { e ->
            GarsavanLogger.error(TAG, "Failed to parse cmpFlowSettings JSON: ${e.message}", e)
        }.getOrNull()
    }

    /**
     * Parse an optional [GarsavanMediationInfo] from JSON.
     *
     * Returns null when the payload is an empty string or is missing
     * `mediationType` or `key`. A missing `extraInformation` decodes to `emptyMap()`.
     */
    private fun parseMediationInfo(json: String): GarsavanMediationInfo? {
        // An empty string gives the same null result as a null argument, so initialization runs in
        // analytics-only mode.
        if (json.isEmpty()) return null
        val obj = Json.parseToJsonElement(json).jsonObject
        // valueOf needs an exact, case-sensitive enum name and throws IllegalArgumentException for
        // any other value. That exception, like a JSON parse failure here, is not caught and
        // reaches the caller of initializeWithUnitySdkVersion. Only a missing mediationType or key
        // returns null.
        val mediationType = GarsavanMediationInfo.GarsavanMediationType.valueOf(
            obj["mediationType"]?.jsonPrimitive?.content
                ?: return null
        )
        val mediationKey = obj["key"]?.jsonPrimitive?.content
            ?: return null
        // Every extraInformation value must be a JSON primitive. A nested object or array makes
        // jsonPrimitive throw, which aborts initialization.
        val extraInformation = obj["extraInformation"]?.jsonObject
            ?.mapValues { it.value.jsonPrimitive.content }
            ?: emptyMap()
        return GarsavanMediationInfo(
            mediationType,
            mediationKey,
            extraInformation
        )
    }

    /**
     * Parse a `{ [key]: [value] }` JSON object into a `Map<String,String>`.
     * Returns null for null, blank, malformed, or array/scalar JSON.
     *
     * JSON null values are dropped, primitives use their content, and nested
     * objects/arrays are stringified via `JsonElement.toString()`.
     */
    private fun parseStringMap(json: String?): Map<String, String>? {
        // Null or blank input means no parameters. A non-object such as "[1]" fails at jsonObject,
        // is logged, and also yields null.
        if (json.isNullOrBlank()) return null
        return runCatching {
            val obj = Json.parseToJsonElement(json).jsonObject
            // mapNotNull drops keys whose value is JSON null. For {"a":"x","b":2,"c":null,"d":[1]}
            // the result is {a=x, b=2, d=[1]}: primitives keep their content without quotes, and
            // nested arrays or objects keep their JSON text.
            obj.mapNotNull { (key, element) ->
                when (element) {
                    is JsonNull -> null
                    is JsonPrimitive -> key to element.content
                    else -> key to element.toString()
                }
            }.toMap()
        }.onFailure { e ->
            GarsavanLogger.error(TAG, "Failed to parse trackEvent parameters JSON: ${e.message}", e)
        }.getOrNull()
    }

    /** Parses JSON-shaped [String]s into native JSON objects for local extra parameter functions, leaves other values untouched. */
    private fun Any?.parseJsonIfString(): Any? {
        // Non-String values pass through unchanged. A String is trimmed, then read as one JSON
        // value: "{\"a\":1}" becomes a JSONObject, "[1,2]" a JSONArray, "42" a number and "true" a
        // Boolean. Blank input, the JSON literal null and anything JSONTokener rejects all become
        // null, so a malformed string clears the parameter instead of being stored as raw text.
        if (this !is String) return this
        val input = this.trim()
        if (input.isEmpty()) return null
        return try {
            // JSONTokener.nextValue reads only the first value, so trailing text after it is
            // ignored, and an unquoted word that is not JSON syntax comes back as a String.
            JSONTokener(input).nextValue().takeUnless { it == JSONObject.NULL }
        } catch (e: JSONException) {
            null
        }
    }

    // ── Nested static holders ────────────────────────────────────────────────

    /** Lazily resolved MAX mediation functions of the native SDK. */
    object Mediation {
        @JvmStatic
        val Max: GarsavanApplovinFunctions by lazy { GarsavanSdk.ads.max }
    }
}
