package com.garsavan.ads.internal.adapter

import android.content.Context
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.applovin.AppLovinAdReviewReporter
import com.garsavan.ads.internal.adapter.applovin.ApplovinInterstitialAd
import com.garsavan.ads.internal.adapter.applovin.ApplovinRewardedAd
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayInterstitialAd
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayRewardedAd
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Manages the lifecycle of fullscreen ad instances — creation, caching, and loading.
 *
 * This class is the **single source of truth** for:
 * 1. **Instance cache**: ensures one `FullscreenAd` per adUnitId.
 * 2. **Retry config**: determines which ad units use manual retry (instead of MAX auto-retry)
 *    and which are in the back-to-back set, excluding the fallback.
 * 3. **Load execution**: `startLoadingAd()` loads the ad, fires tracking events, and
 *    returns the loaded ad or null.
 * 4. **CPM selection**: `findHighestCpmAd()` compares revenue/bidFloor across load results.
 */
internal class AdInstanceManagerImpl(
    private val mediationType: GarsavanMediationType,
    private val context: Context,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val onCountryReceived: (String) -> Unit,
    private val configRepository: ConfigRepository,
    private val reviewReporter: AppLovinAdReviewReporter? = null,
    private val consentSnapshotProvider: () -> ConsentSnapshot = { ConsentSnapshot() },
    private val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop },
) : AdInstanceManager {

    /**
     * Map of all created interstitial ad instances, keyed by their standard ad unit ID.
     *
     * Populated lazily by [createOrGetAdInstance] — each entry is created on the first call
     * for that ad unit ID and reused for all subsequent loads.
     */
    override val interstitialInstances: MutableMap<String, FullscreenAd> = ConcurrentHashMap()

    /**
     * Map of all created rewarded ad instances, keyed by their standard ad unit ID.
     *
     * Populated lazily by [createOrGetAdInstance] — each entry is created on the first call
     * for that ad unit ID and reused for all subsequent loads.
     */
    override val rewardedInstances: MutableMap<String, FullscreenAd> = ConcurrentHashMap()

    /** Ordered list of interstitial ad unit IDs for round-robin loading. */
    @Volatile
    override var interstitialAdUnitOrderList: List<String> = emptyList()
        // Nothing in this class assigns this list, so it stays empty unless a subclass or
        // reflection sets it.
        private set

    /** Ordered list of rewarded ad unit IDs for round-robin loading. */
    @Volatile
    override var rewardedAdUnitOrderList: List<String> = emptyList()
        private set

    /**
     * Ad unit IDs that should NOT use MAX auto-retry (must be manually retried with delays).
     * Reassigned by configureApplovinAutoRetryForAdUnitIds(),
     * read by createInterstitialAd/createRewardedAd during loading.
     */
    @Volatile
    private var autoRetryDisabledAdUnitIds: List<String> = emptyList()

    /**
     * Ad units configured for back-to-back loading.
     * Reassigned by configureBackToBackForAdUnitIds(),
     * read by createInterstitialAd/createRewardedAd during loading.
     */
    @Volatile
    private var backToBackDisabledAdUnitIds: List<String> = emptyList()

    /**
     * Dedup set for the config-mismatch escalation in [createOrGetAdInstance] (MET-12490).
     * Keyed by the fallback's adUnitId; the value is a presence marker (the map itself is the set).
     */
    private val reportedFallbackMismatchAdUnitIds: ConcurrentHashMap<String, Boolean> = ConcurrentHashMap()

    override fun configureApplovinAutoRetryForAdUnitIds(adUnits: List<String>) {
        // Builds a new list and reassigns it, so any reader sees either the old or the new list
        // and never one being changed. Two concurrent calls can still race, and one call's
        // additions can be lost. Duplicate IDs are kept, which is harmless for the membership
        // checks.
        autoRetryDisabledAdUnitIds = autoRetryDisabledAdUnitIds + adUnits
    }

    override fun configureBackToBackForAdUnitIds(adUnits: List<String>) {
        // Same copy-and-reassign pattern as the auto-retry set. Only ad instances created after
        // this call see the new IDs, because cached instances keep the flags they were built with.
        backToBackDisabledAdUnitIds = backToBackDisabledAdUnitIds + adUnits
    }

    /**
     * Reports, locally and to the remote debug log, that an elected fallback ad unit is in the
     * auto-retry/B2B disable set. Observability only; the elected ad still loads. See MET-12490.
     */
    private fun reportFallbackMismatchIfNeeded(adUnitId: String) {
        // Dedup: fire once per adUnitId so we don't spam on every createOrGetAdInstance call.
        if (reportedFallbackMismatchAdUnitIds.putIfAbsent(adUnitId, true) != null) return

        val message =
            "Backend config mismatch: adUnit $adUnitId is elected as the fallback by " +
                "/fetchStrategy but is in the /init-derived auto-retry/B2B disable set — " +
                "/init and /fetchStrategy disagree on the fallback; backend should reconcile (MET-12490)"
        GarsavanLogger.warn(TAG, message)
        remoteDebugLog().warn(
            "fallback_mediation_config_mismatch",
            "Elected (/fetchStrategy) fallback is in the /init-derived auto-retry/B2B disable set; " +
                "/init and /fetchStrategy disagree on isFallback",
            null,
            mapOf("adUnitId" to adUnitId),
        )
    }

    /**
     * Creates new instances or returns existing ones for the given ad units.
     *
     * @param adUnits List of ad units to create instances for.
     * @param adFormatType The format type (INTER / REWARD) used for the instance.
     * @param placementFormat The placement's declared format (used for logging only).
     * @param loadingStrategy Loading strategy identifier used for logging (e.g. "async", "sync(single)").
     * @return List of ad instances, or null if the input was empty.
     * @throws IllegalStateException if [adFormatType] is BANNER or MREC.
     *
     * @sideeffect Stores/retrieves ad instances in the cache.
     * @invariant Instance Uniqueness: guarantees at most one FullscreenAd instance per adUnitId.
     */
    override fun createOrGetAdInstance(
        adUnits: List<AdUnit>,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        loadingStrategy: String,
    ): List<FullscreenAd>? {
        // An empty input returns null rather than an empty list. Callers must handle the null
        // case.
        if (adUnits.isEmpty()) {
            GarsavanLogger.warn(tag = TAG, msg = "No ad units provided for $loadingStrategy loading")
            return null
        }
        GarsavanLogger.info(
            tag = TAG,
            msg = "Loading for $adFormatType from placement format $placementFormat, has started ($loadingStrategy)"
        )
        // Read once per call, so every ad created in this batch shares the same
        // overrideBidFloorKey even if the config changes partway through.
        val overrideBidFloorKey = configRepository.mediationSettings?.overrideBidFloorKey
        return adUnits.map { adUnit ->
            // Observability only (MET-12490): a fallback in the auto-retry/B2B disable sets is reported
            // but loading is unchanged. The MAX gate mirrors the scoping of
            // createInterstitialAd/createRewardedAd (autoRetry is MAX-only).
            if (mediationType == GarsavanMediationType.MAX && adUnit.isFallback) {
                // This check reads the same sets that createInterstitialAd/createRewardedAd use,
                // so a report matches exactly the flags being skipped for this fallback.
                val retryDisabled = adUnit.adUnitId in autoRetryDisabledAdUnitIds
                val b2bDisabled = adUnit.adUnitId in backToBackDisabledAdUnitIds
                if (retryDisabled || b2bDisabled) reportFallbackMismatchIfNeeded(adUnit.adUnitId)
            }
            when (adFormatType) {
                // getOrPut on a ConcurrentHashMap can still run the factory twice under
                // contention. Locking the map keeps it to one FullscreenAd per adUnitId.
                GarsavanAdFormatType.INTER -> synchronized(interstitialInstances) {
                    // A cache hit ignores this call's AdUnit fields, such as bidFloor,
                    // overrideBidFloor, isFallback and the retry sets. Changed backend values
                    // never reach an instance that already exists.
                    interstitialInstances.getOrPut(adUnit.adUnitId) {
                        createInterstitialAd(
                            adUnit = adUnit,
                            overrideBidFloorKey = overrideBidFloorKey,
                        )
                    }
                }

                GarsavanAdFormatType.REWARD -> synchronized(rewardedInstances) {
                    rewardedInstances.getOrPut(adUnit.adUnitId) {
                        createRewardedAd(
                            adUnit = adUnit,
                            overrideBidFloorKey = overrideBidFloorKey,
                        )
                    }
                }

                // Reached only after the fallback check above has already run for this adUnit. Any
                // earlier units in the list will already have been created and cached by the time
                // this throws.
                GarsavanAdFormatType.BANNER,
                GarsavanAdFormatType.MREC,
                    -> error("${adFormatType.name} ads are not supported as fullscreen ads")
            }
        }
    }

    /**
     * Creates the appropriate interstitial ad implementation based on the configured mediation SDK.
     * Retry and B2B (back-to-back) flags are embedded directly into the ad object.
     *
     * AppLovin MAX flags are skipped for the fallback (isFallback=true).
     */
    private fun createInterstitialAd(
        adUnit: AdUnit,
        overrideBidFloorKey: String?,
    ): FullscreenAd = when (mediationType) {
        GarsavanMediationType.MAX -> ApplovinInterstitialAd(
            adUnitId = adUnit.adUnitId,
            disableAutoRetry = !adUnit.isFallback && adUnit.adUnitId in autoRetryDisabledAdUnitIds,
            disableBackToBack = !adUnit.isFallback && adUnit.adUnitId in backToBackDisabledAdUnitIds,
            overrideBidFloor = adUnit.overrideBidFloor,
            overrideBidFloorKey = overrideBidFloorKey,
            bidFloor = adUnit.bidFloor,
            isFallback = adUnit.isFallback,
            context = context,
            reviewReporter = reviewReporter,
        )

        GarsavanMediationType.LevelPlay -> LevelPlayInterstitialAd(
            context = context,
            adUnitId = adUnit.adUnitId,
            bidFloor = adUnit.bidFloor,
            overrideBidFloor = adUnit.overrideBidFloor,
            isFallback = adUnit.isFallback,
            onCountryReceived = onCountryReceived,
        )
    }

    /**
     * Creates the appropriate rewarded ad implementation based on the configured mediation SDK.
     * See [createInterstitialAd] for flag and fallback details.
     */
    private fun createRewardedAd(
        adUnit: AdUnit,
        overrideBidFloorKey: String?,
    ): FullscreenAd = when (mediationType) {
        GarsavanMediationType.MAX -> ApplovinRewardedAd(
            adUnitId = adUnit.adUnitId,
            disableAutoRetry = !adUnit.isFallback && adUnit.adUnitId in autoRetryDisabledAdUnitIds,
            disableBackToBack = !adUnit.isFallback && adUnit.adUnitId in backToBackDisabledAdUnitIds,
            overrideBidFloor = adUnit.overrideBidFloor,
            overrideBidFloorKey = overrideBidFloorKey,
            bidFloor = adUnit.bidFloor,
            isFallback = adUnit.isFallback,
            context = context,
            reviewReporter = reviewReporter,
        )

        GarsavanMediationType.LevelPlay -> LevelPlayRewardedAd(
            context = context,
            adUnitId = adUnit.adUnitId,
            bidFloor = adUnit.bidFloor,
            overrideBidFloor = adUnit.overrideBidFloor,
            isFallback = adUnit.isFallback,
            onCountryReceived = onCountryReceived,
        )
    }

    /**
     * Returns a new unique identifier for an ad load request.
     */
    override fun newAdLoadId(): String = uniqueIdGenerator.invoke()

    /**
     * Starts loading a single ad and reports the result to the tracking callback.
     *
     * @param adFormatType Format type for logging.
     * @param placementFormatType The placement's declared format for tracking.
     * @param ad The ad instance to load.
     * @param isHoldout Passed through to [trackAdSequentialCall].
     * @return The loaded ad on success, or null on failure.
     *
     * @sideeffect Starts an asynchronous ad load.
     * @sideeffect Invokes [trackAdSequentialCall] with the failure message, or null on success.
     */
    override suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        placementFormatType: GarsavanAdFormatType,
        ad: FullscreenAd,
        isHoldout: Boolean,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit
    ): FullscreenAd? {
        // The consent snapshot is taken just before every load, not when the instance is created,
        // so a cached instance always loads with the current consent state.
        ad.consentSnapshot = consentSnapshotProvider()
        val isLoadSuccess = ad.loadAd(
            adLoadId = adLoadId,
            requestId = requestId,
        )
        // When overrideBidFloor is set, it is logged in place of bidFloor.
        val bidFloorToLog = ad.overrideBidFloor?.let { "overrideBidFloor=$it" } ?: "bidFloor=${ad.bidFloor}"

        return if (isLoadSuccess) {
            // latency is in milliseconds. A value of 1500 logs as "1.5s", and null logs as "null".
            val elapsed = ad.latency?.toDuration(DurationUnit.MILLISECONDS)
            GarsavanLogger.info(
                tag = TAG,
                msg = "Load success (${elapsed}) $adFormatType ad from placement format $placementFormatType " +
                    "with adUnitId: ${ad.adUnitId} ($bidFloorToLog), cpm: ${ad.revenue?.times(1000)}"
            )
            // A null message tells the tracker the load succeeded. A failure passes the same text
            // that was logged.
            trackAdSequentialCall(ad, placementFormatType, isHoldout, null)
            ad
        } else {
            val message =
                "Load failed $adFormatType ad from placement format $placementFormatType " +
                    "with adUnitId: ${ad.adUnitId} ($bidFloorToLog). Reason: ${ad.loadErrorMsg}"
            GarsavanLogger.info(tag = TAG, msg = message)
            trackAdSequentialCall(ad, placementFormatType, isHoldout, message)
            null
        }
    }

    /**
     * Finds the ad with the highest CPM (ad revenue or bid floor) from a list of loaded ads.
     *
     * @param adFormatType The format type (used for logging only).
     * @param loadedAds List of successfully loaded ads to compare.
     * @return The ad with the highest CPM, or null if the list is empty.
     */
    override fun findHighestCpmAd(adFormatType: GarsavanAdFormatType, loadedAds: List<FullscreenAd>): FullscreenAd? {
        // Returns early on an empty list. maxByOrNull alone would give null here too, but this
        // skips the log.
        if (loadedAds.isEmpty()) return null
        // Missing revenue and a revenue of exactly 0.0 fall back to the bid floor, a CPM, taken per
        // impression like the revenue.
        val selectedAd = loadedAds.maxByOrNull { ad ->
            (ad.revenue ?: 0.0).let { if (it == 0.0) ad.bidFloor / 1000 else it }
        }
        // On a tie, maxByOrNull keeps the first ad in the list, so the order of loadedAds breaks
        // ties.
        selectedAd?.let { ad ->
            GarsavanLogger.info(TAG, "Selected ad ${ad.adUnitId} with revenue=${ad.revenue} and bidFloor=${ad.bidFloor}")
        }
        return selectedAd
    }

    /**
     * Tag for logging
     */
    companion object {
        private const val TAG = "AdInstanceManager"
    }
}
