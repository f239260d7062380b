/*
 * Picks and shows interstitial or rewarded ads from the instances held by AdInstanceManager,
 * checks readiness, forwards extra parameters, and runs trial and holdout loads. Show requests go
 * through selectAdToShow: an explicit ad unit id is used directly, otherwise selectBestAvailable
 * builds a pool of ready ads, may widen it with interstitials when swapRvInter is set, may pick a
 * Google fallback by random roll, and otherwise takes the highest CPM ad. Trial loads are left to
 * LoadingStrategy, which must be started before its loaded ad is awaited. Holdout loads go
 * straight to AdInstanceManager. Show failures come back as a ShowSession whose flow emits one
 * Failed event rather than as an exception.
 */
package com.garsavan.ads.internal.adapter

import android.app.Activity
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlin.random.Random

/**
 * Internal implementation of [FullscreenAdapter] for interstitial and rewarded ads.
 *
 * Retrieves ads from [AdInstanceManager], selects the best available one using eCPM comparison,
 * and delegates load orchestration to [LoadingStrategy].
 */
internal class FullscreenAdapterImpl(
    private val scope: CoroutineScope,
    private val configRepository: ConfigRepository,
    private val adInstanceManager: AdInstanceManager,
    private val loadingStrategy: LoadingStrategy,
) : FullscreenAdapter {

    companion object {
        private const val TAG = "FullscreenAdapter"
        /**
         * Matched as a case-insensitive substring of a fallback ad's network name, so any name
         * containing it qualifies.
         */
        private const val GOOGLE_NETWORK_NAME = "Google"
    }

    override fun configureMediationSettings(mediationSettings: MediationSettings, registeredAdUnits: AdUnitsRegistered) {
        // Ad units of every format, banner and app-open included, are gathered; fallback units are
        // dropped, so the settings below reach only non-fallback ids.
        val allAdUnits = listOf(
            registeredAdUnits.interstitial,
            registeredAdUnits.rewarded,
            registeredAdUnits.banner,
            registeredAdUnits.mrec,
            registeredAdUnits.appOpen,
        ).flatten().filter { !it.isFallback }
        val adUnitIds = allAdUnits.map { it.adUnitId }

        // With no non-fallback units, neither manager call is made, even if both flags are false.
        if (adUnitIds.isNotEmpty()) {
            // The call runs only when the flag is false; the log message describes its effect as
            // disabling auto-retry.
            if (!mediationSettings.autoRetryHighCpm) {
                GarsavanLogger.info(TAG, "Disabling auto-retry for ${adUnitIds.size} high CPM ad units")
                adInstanceManager.configureApplovinAutoRetryForAdUnitIds(adUnitIds)
            }
            if (!mediationSettings.backToBackHighCpm) {
                GarsavanLogger.info(TAG, "Disabling back-to-back for ${adUnitIds.size} high CPM ad units")
                adInstanceManager.configureBackToBackForAdUnitIds(adUnitIds)
            }
        }
    }

    override fun isReady(adFormatType: GarsavanAdFormatType, adUnitId: String?): Boolean {
        return when (adFormatType) {
            // Asking about banner or MREC readiness is a caller error and throws instead of
            // returning false.
            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC ->
                throw IllegalStateException("${adFormatType.name} ads are not supported as fullscreen ads")
            GarsavanAdFormatType.INTER -> {
                // A null id means any ready interstitial; an unknown id yields false through the
                // null-safe comparison.
                if (adUnitId == null) adInstanceManager.interstitialInstances.values.any { it.isReady }
                else adInstanceManager.interstitialInstances[adUnitId]?.isReady == true
            }
            GarsavanAdFormatType.REWARD -> {
                if (adUnitId == null) {
                    // Without an id, a rewarded request also counts as ready when swapRvInter is
                    // on and any interstitial is ready. With an explicit id, only the rewarded map
                    // is checked and the swap is ignored.
                    adInstanceManager.rewardedInstances.values.any { it.isReady } ||
                            (configRepository.strategy?.configFor(adFormatType)?.swapRvInter == true &&
                                    adInstanceManager.interstitialInstances.values.any { it.isReady })
                } else adInstanceManager.rewardedInstances[adUnitId]?.isReady == true
            }
        }
    }

    override fun show(
        adFormatType: GarsavanAdFormatType,
        activity: Activity,
        adUnitId: String?,
        placementId: String?,
        customData: String?,
    ): ShowSession {
        if (adFormatType == GarsavanAdFormatType.BANNER || adFormatType == GarsavanAdFormatType.MREC) {
            throw IllegalStateException("${adFormatType.name} ads are not supported as fullscreen ads")
        }

        val ad = selectAdToShow(adFormatType, adUnitId)
        // No ready ad: nothing is thrown, and the caller gets a session with no served ad whose
        // flow emits a single Failed event built on an empty ad.
        if (ad == null) {
            val message = "Show error: No loaded $adFormatType ad."
            GarsavanLogger.warn(TAG, message)
            return ShowSession(
                servedAd = null,
                events = flowOf(ShowEvent.Failed(GarsavanAdInternal.createEmptyGarsavanAd(), GarsavanAdError(message, adUnitId))),
            )
        }

        // Only Exception is caught; an error thrown by showAd or by launching the observer turns
        // into the same failed-session shape as the no-ad case.
        return try {
            val showFlow = ad.showAd(
                activity = activity,
                placementId = placementId,
                customData = customData,
            )
            // The observer is launched in the adapter's scope before the session is returned, so
            // the flow is also collected here and not only by the caller.
            emitShowingState(showFlow)
            ShowSession(servedAd = ad.toServedAdSnapshot(), events = showFlow)
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Unexpected error showing $adFormatType: ${e.message}")
            ShowSession(
                servedAd = null,
                events = flowOf(ShowEvent.Failed(GarsavanAdInternal.createEmptyGarsavanAd(), GarsavanAdError(e.message ?: "Unexpected show error", adUnitId))),
            )
        }
    }

    override fun setExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: String?) {
        // Banner and MREC resolve to null here, so they end in the warning rather than an
        // exception.
        val ad = getAdInstance(adFormatType, adUnitId)
        if (ad == null) {
            GarsavanLogger.warn(TAG, "setExtraParameter: no $adFormatType ad for adUnitId: $adUnitId")
            return
        }
        ad.setExtraParameter(key, value)
    }

    override fun setLocalExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: Any?) {
        val ad = getAdInstance(adFormatType, adUnitId)
        if (ad == null) {
            GarsavanLogger.warn(TAG, "setLocalExtraParameter: no $adFormatType ad for adUnitId: $adUnitId")
            return
        }
        ad.setLocalExtraParameter(key, value)
    }

    override suspend fun loadTrial(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String?,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        trackCooldownSkip: (String, String, String) -> Unit,
    ): FullscreenAd {
        // startLoading must come first; awaitLoadedAd suspends until the strategy has an ad for
        // this format.
        loadingStrategy.startLoading(adFormatType, publisherAdUnitId, trackAdSequentialCall, trackCooldownSkip)
        return loadingStrategy.awaitLoadedAd(adFormatType)
    }

    override suspend fun loadHoldout(
        adFormatType: GarsavanAdFormatType,
        adUnit: AdUnit,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
    ): Result<GarsavanAdInternal> {
        // The single ad unit is wrapped in a list and tagged "holdout"; a null result means no
        // instance could be made, and the load fails.
        val holdoutInstances = adInstanceManager.createOrGetAdInstance(
            listOf(adUnit),
            adFormatType,
            adFormatType,
            "holdout",
        )
            ?: return Result.failure(FullscreenAdapter.noAdAvailableException)
        // Only the first instance is used, as exactly one ad unit was passed in.
        val holdoutAd = holdoutInstances.first()

        // An instance that is already ready is returned as is, with no new load id, bid floor
        // change or load.
        if (holdoutAd.isReady) {
            GarsavanLogger.info(TAG, "Holdout ad already ready: ${holdoutAd.adUnitId}")
            return Result.success(holdoutAd)
        }

        GarsavanLogger.info(TAG, "Starting holdout load for: ${holdoutAd.adUnitId}")
        // The current bid floor is passed back together with the ad unit's override before
        // loading.
        holdoutAd.updateBidFloor(holdoutAd.bidFloor, adUnit.overrideBidFloor)
        // Each holdout load attempt gets a fresh load id.
        val adLoadId = adInstanceManager.newAdLoadId()
        val loadedAd = adInstanceManager.startLoadingAd(
            adFormatType,
            adFormatType,
            holdoutAd,
            true,
            adLoadId,
            requestId,
            trackAdSequentialCall,
        )

        // A null from startLoadingAd becomes the shared no-ad failure, so callers see one failure
        // type for both the create and the load steps.
        return loadedAd?.let { Result.success(it) }
            ?: Result.failure(FullscreenAdapter.noAdAvailableException)
    }

    override fun notifyShown(adFormatType: GarsavanAdFormatType) {
        // Forwarded so that LoadingStrategy can act on the show for this format.
        loadingStrategy.onAdShown(adFormatType)
    }

    private fun getAdInstance(adFormatType: GarsavanAdFormatType, adUnitId: String): FullscreenAd? {
        return when (adFormatType) {
            // Lookup is by exact id in one format's map; unlike selectBestAvailable, rewarded
            // never falls back to interstitial instances here.
            GarsavanAdFormatType.INTER -> adInstanceManager.interstitialInstances[adUnitId]
            GarsavanAdFormatType.REWARD -> adInstanceManager.rewardedInstances[adUnitId]
            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> null
        }
    }

    /**
     * Observes the show events of a presented ad in [scope].
     */
    private fun emitShowingState(showFlow: Flow<ShowEvent>) {
        scope.launch(block = FullscreenAdapterImplEmitShowingStateClosure(showFlow))
    }

    /**
     * Selects the ad instance to show.
     * - Specific adUnitId: return matching instance if ready.
     * - Otherwise: compare eCPM across loaded instances and return the highest.
     */
    private fun selectAdToShow(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String?,
    ): FullscreenAd? {
        // An explicit id skips the fallback roll, the swap pool and the CPM comparison; the ad is
        // returned only if it is ready.
        if (adUnitId != null) {
            val ad = getAdInstance(adFormatType, adUnitId)
            return if (ad?.isReady == true) ad else null
        }

        return selectBestAvailable(adFormatType)
    }

    /**
     * Selects the best available ad by comparing eCPM across loaded instances,
     * or returns fallback ad if one is available and should be shown.
     */
    private fun selectBestAvailable(adFormatType: GarsavanAdFormatType): FullscreenAd? {
        val loadedAds = when (adFormatType) {
            GarsavanAdFormatType.INTER -> adInstanceManager.interstitialInstances.values.filter { it.isReady }
            GarsavanAdFormatType.REWARD -> adInstanceManager.rewardedInstances.values.filter { it.isReady }
            else -> return null
        }

        val adTypeConfig = configRepository.strategy?.configFor(adFormatType)
        // Example: 2 ready rewarded ads, 1 ready interstitial and swapRvInter on give a pool of 3,
        // so an interstitial can be served for a rewarded request.
        val effectiveAds = if (adFormatType == GarsavanAdFormatType.REWARD && adTypeConfig?.swapRvInter == true) {
            val interAds = adInstanceManager.interstitialInstances.values.filter { it.isReady }
            GarsavanLogger.info(TAG, "swapRvInter: adding ${interAds.size} interstitial ads to rewarded pool")
            loadedAds + interAds
        } else {
            loadedAds
        }

        // The fallback roll runs before the CPM comparison, so a winning roll serves the fallback
        // even when higher-priced ads are ready.
        if (shouldShowFallback(adFormatType, effectiveAds)) {
            // first cannot throw here, because shouldShowFallback returned true only after finding
            // a ready fallback in this pool. Under the swap, that fallback may be an interstitial.
            val fallbackAd = effectiveAds.first { it.isFallback }
            val fallbackAdUnitId = fallbackAd.adUnitId
            GarsavanLogger.info(TAG, "Fallback ad selected for $adFormatType: $fallbackAdUnitId")
            return fallbackAd
        }

        // May return null, for example on an empty pool; the log then shows "none" and show
        // reports no loaded ad.
        val highestCpmAd = adInstanceManager.findHighestCpmAd(adFormatType, effectiveAds)
        val highestCpmAdUnitId = highestCpmAd?.adUnitId ?: "none"
        GarsavanLogger.info(TAG, "Highest CPM ad selected for $adFormatType: $highestCpmAdUnitId")
        return highestCpmAd
    }

    /**
     * Checks if the fallback ad should be shown based on the configured percentage.
     * Returns true if a ready Google fallback ad exists and showFallback is triggered by dice roll.
     */
    private fun shouldShowFallback(
        adFormatType: GarsavanAdFormatType,
        loadedAds: Collection<FullscreenAd>,
    ): Boolean {
        // Only the first ready fallback in the pool is checked; any later fallback is ignored.
        val fallbackAd = loadedAds
            .firstOrNull { it.isFallback && it.isReady }
            ?: return false

        // A fallback with no network name is never chosen by the roll.
        val networkName = fallbackAd.networkName ?: return false

        return if (networkName.contains(GOOGLE_NETWORK_NAME, ignoreCase = true)) {
            // A missing strategy or format config counts as 0, which turns the fallback off.
            val showPercentage = configRepository.strategy
                ?.configFor(adFormatType)
                ?.lowCpmShowPercentage ?: 0f

            if (showPercentage <= 0f) return false

            val random = Random.nextFloat()
            // The value is compared with a float in [0, 1), so it acts as a fraction. With 0.3, a
            // roll of 0.12 shows the fallback and 0.5 does not, and any value of 1 or more always
            // shows it.
            val shouldShow = random < showPercentage

            GarsavanLogger.info(TAG, "Die roll for $adFormatType: percentage=$showPercentage, roll=$random, showFallback=$shouldShow")
            shouldShow
        } else {
            false
        }
    }
}
