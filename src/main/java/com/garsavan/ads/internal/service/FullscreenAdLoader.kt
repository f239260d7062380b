package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.toGarsavanAd
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.LoadEvent
import com.garsavan.ads.internal.adapter.toGarsavanAd
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.repository.logBidRequestSkippedDueToCooldown
import com.garsavan.ads.internal.repository.logBidResponseEvent
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Unified loader for fullscreen ad formats.
 * Delegates loading to a [FullscreenAdapter]. The loader owns event tracking concerns.
 */
internal class FullscreenAdLoader(
    private val scope: CoroutineScope,
    private val eventRepository: EventRepository,
    private val fullscreenAdapter: FullscreenAdapter,
    private val adFormatType: GarsavanAdFormatType,
    private val mediatorCountryCodeProvider: () -> String,
    private val mediatorName: String,
    private val configRepository: ConfigRepository,
    private val consentSnapshotProvider: () -> ConsentSnapshot = { ConsentSnapshot() },
) {
    /**
     * Loads a fullscreen ad via the fullscreen adapter's trial path.
     */
    suspend fun loadTrial(
        publisherAdUnitId: String?,
    ): LoadEvent {
        // The adapter reports per-unit results and cooldown skips through these callbacks while it
        // loads. Any exception it throws propagates to the caller, since this path has no failure
        // mapping.
        val fullscreenAd = fullscreenAdapter.loadTrial(
            adFormatType = adFormatType,
            publisherAdUnitId = publisherAdUnitId,
            trackAdSequentialCall = ::trackAdSequentialCall,
            trackCooldownSkip = ::trackCooldownSkip,
        )

        GarsavanLogger.info(TAG, "Ad loaded for $adFormatType: ${fullscreenAd.adUnitId}")
        return LoadEvent.Success(fullscreenAd.toGarsavanAd())
    }

    /**
     * Loads a fullscreen ad via the fullscreen adapter (holdout-aware).
     *
     * Loads a single ad unit; a failure is reported as a no-fill.
     */
    suspend fun loadHoldout(
        adUnitId: String,
        requestId: String,
        overrideBidFloor: Double? = null,
    ): LoadEvent {
        // A holdout load targets exactly one unit, built from the given id and the publisher's
        // bid floor.
        val unit = AdUnit(adUnitId = adUnitId, overrideBidFloor = overrideBidFloor)
        // The request id is passed on, so events from this load share that identifier.
        val result = fullscreenAdapter.loadHoldout(
            adFormatType = adFormatType,
            adUnit = unit,
            requestId = requestId,
            trackAdSequentialCall = ::trackAdSequentialCall,
        )
        // Every failure maps to NoFill, whatever the cause. A throwable with no message yields
        // "Unknown error", and the error carries the requested unit id.
        return result.fold(
            onSuccess = { fullscreenAd ->
                LoadEvent.Success(fullscreenAd.toGarsavanAd())
            },
            onFailure = {
                LoadEvent.NoFill(GarsavanAdError(
                    message = it.message ?: "Unknown error",
                    adUnitId = adUnitId,
                ))
            },
        )
    }

    /**
     * Notifies the fullscreen adapter that an ad format has been shown.
     */
    fun notifyShown() {
        // Only the format is passed, so the adapter tracks shows per format and not per ad unit.
        fullscreenAdapter.notifyShown(adFormatType)
    }

    // ---------------------------------------------------------------------------
    // Event tracking helpers
    // ---------------------------------------------------------------------------

    private fun trackAdSequentialCall(
        ad: GarsavanAdInternal,
        placementFormat: GarsavanAdFormatType,
        isHoldout: Boolean,
        loadFailMessage: String?
    ) {
        // Runs on the caller's scope, so the adapter's load is not held up while the event is
        // written. Provider values such as the country code are read when the coroutine runs, not
        // when the callback fires.
        scope.launch {
            // A null or blank loadFailMessage counts as success; any other text marks the response
            // as failed and becomes the failure reason. The ad's revenue is reported as the winning
            // bid value.
            eventRepository.logBidResponseEvent(
                requestId = ad.requestId,
                adLoadId = ad.adLoadId,
                placementTag = ad.placementTag,
                adFormat = ad.adFormat,
                adSource = ad.networkName,
                cpmFloorAdUnitId = ad.adUnitId,
                isFilled = loadFailMessage.isNullOrBlank(),
                unfilledReason = loadFailMessage,
                winningBidValue = ad.revenue,
                creativeId = ad.creativeId,
                isHoldout = isHoldout,
                initOutcome = configRepository.initOutcome,
                latencyMillis = ad.latency,
                placementFormat = placementFormat.name,
                mediatorCountryCode = mediatorCountryCodeProvider(),
                mediator = mediatorName,
                consent = (ad as? FullscreenAd)?.consentSnapshot ?: consentSnapshotProvider(),
                overrideBidFloor = (ad as? FullscreenAd)?.overrideBidFloor,
                isFallback = (ad as? FullscreenAd)?.isFallback,
            )
        }
    }

    /**
     * Logs a BidRequest event when an ad unit is skipped due to an active cooldown.
     */
    private fun trackCooldownSkip(adUnitId: String, adFormat: String, requestId: String) {
        // Launched rather than awaited, so the skipped-unit event never delays the adapter's trial
        // load.
        scope.launch {
            // Consent always comes from the provider here, because no loaded ad exists to carry
            // its own snapshot.
            eventRepository.logBidRequestSkippedDueToCooldown(
                requestId = requestId,
                adUnitId = adUnitId,
                adFormat = adFormat,
                mediator = mediatorName,
                mediatorCountryCode = mediatorCountryCodeProvider(),
                initOutcome = configRepository.initOutcome,
                consent = consentSnapshotProvider(),
            )
        }
    }

    companion object {
        private const val TAG = "AdLoader"
    }
}
