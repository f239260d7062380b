package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit

/**
 * Interface for managing the lifecycle of fullscreen ad instances.
 *
 * Handles creation (or retrieval from cache) of interstitial and rewarded ad objects,
 * as well as the loading process.
 *
 * @see com.garsavan.ads.internal.adapter.AdInstanceManagerImpl
 */
internal interface AdInstanceManager {

    /**
     * Map of all created interstitial ad instances, keyed by their ad unit ID.
     *
     * Populated by [createOrGetAdInstance].
     */
    val interstitialInstances: Map<String, FullscreenAd>

    /**
     * Map of all created rewarded ad instances, keyed by their ad unit ID.
     *
     * Populated by [createOrGetAdInstance].
     */
    val rewardedInstances: Map<String, FullscreenAd>

    /**
     * Ordered list of interstitial ad unit IDs for round-robin loading.
     */
    val interstitialAdUnitOrderList: List<String>

    /**
     * Ordered list of rewarded ad unit IDs for round-robin loading.
     */
    val rewardedAdUnitOrderList: List<String>

    /**
     * Marks AppLovin ad units that must use manual retry instead of MAX auto-retry.
     *
     * Accumulates across multiple calls: each call adds the given ad unit IDs to
     * whatever was already registered.
     *
     * The fallback ad unit is excluded when the ad instance is created.
     *
     * @param adUnits List of full ad unit IDs to disable auto-retry for.
     */
    fun configureApplovinAutoRetryForAdUnitIds(adUnits: List<String>)

    /**
     * Marks AppLovin ad units for back-to-back (B2B) loading configuration.
     *
     * Accumulates across multiple calls: each call adds the given ad unit IDs to
     * whatever was already registered.
     *
     * The fallback ad unit is excluded when the ad instance is created.
     *
     * @param adUnits List of full ad unit IDs to configure.
     */
    fun configureBackToBackForAdUnitIds(adUnits: List<String>)

    /**
     * Gets an existing ad instance or creates a new one.
     *
     * @param adUnits List of ad units to load.
     * @param adFormatType Format type (INTER / REWARD).
     * @param placementFormat The format as defined by the publisher's placement.
     * @param loadingStrategy Loading strategy identifier used in log messages (e.g. "async").
     * @return List of loaded or created ad instances, or null if [adUnits] is empty.
     */
    fun createOrGetAdInstance(
        adUnits: List<AdUnit>,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        loadingStrategy: String,
    ): List<FullscreenAd>?

    /**
     * Returns a new unique identifier for an ad load request.
     */
    fun newAdLoadId(): String

    /**
     * Starts loading a single ad.
     *
     * @param adFormatType Format type for the ad.
     * @param placementFormatType The format as defined by the publisher's placement.
     * @param ad The ad instance to load.
     * @return The loaded ad on success, null on failure.
     */
    suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        placementFormatType: GarsavanAdFormatType,
        ad: FullscreenAd,
        isHoldout: Boolean,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
    ): FullscreenAd?

    /**
     * Finds the ad with the highest CPM (revenue or bid floor) from a list of loaded ads.
     *
     * @param adFormatType Format type for logging purposes.
     * @param loadedAds List of successfully loaded ads.
     * @return The ad with the highest CPM, or null if the list is empty.
     */
    fun findHighestCpmAd(adFormatType: GarsavanAdFormatType, loadedAds: List<FullscreenAd>): FullscreenAd?
}
