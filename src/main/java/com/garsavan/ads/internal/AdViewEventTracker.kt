/*
 * Turns banner and MREC ad-view lifecycle callbacks into backend events through EventRepository,
 * with one method per outcome: load success or failure, revenue, click and display failure. Each
 * method launches a coroutine on the supplied scope and returns at once, so the repository call
 * runs asynchronously. The holdout flag, init outcome and mediator country code are read through
 * lambdas inside that coroutine, so they reflect state when it runs. Consent, by contrast, is
 * passed in by the caller and fixed at call time. Every event carries the shared requestId and the
 * BANNER or MREC name fixed at construction.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.repository.logAdClickedEvent
import com.garsavan.ads.internal.repository.logAdShowFailedEvent
import com.garsavan.ads.internal.repository.logBidResponseEvent
import com.garsavan.ads.internal.repository.logEstimatedAdRevenueEvent
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.repository.EventRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Helper for emitting backend events from banner/MREC ad-view lifecycle events.
 *
 * Only handles ad-view (banner/MREC) events; any other format is rejected
 * at construction.
 *
 * @param requestId Request id attached to every emitted event.
 * @param initOutcome Lambda resolving the current init outcome, read at
 *        emission time.
 * @param isHoldout Lambda resolving the current holdout flag, read at
 *        emission time.
 * @param mediatorCountryCodeProvider Lambda resolving the mediator's country
 *        code, read at emission time.
 */
internal class AdViewEventTracker(
    private val eventRepository: EventRepository,
    private val scope: CoroutineScope,
    private val requestId: String,
    private val initOutcome: () -> InitOutcome?,
    private val isHoldout: () -> Boolean,
    private val adFormat: GarsavanAdFormatType,
    private val mediatorCountryCodeProvider: () -> String,
    private val mediatorName: String,
) {
    /**
     * Resolved once during construction. Any format other than BANNER or MREC throws here, so a
     * tracker for another format cannot be created. The same string fills both adFormat and
     * placementFormat in every event below.
     */
    private val placementFormat: String = when (adFormat) {
        GarsavanAdFormatType.BANNER -> GarsavanAdFormatType.BANNER.name
        GarsavanAdFormatType.MREC -> GarsavanAdFormatType.MREC.name
        else -> throw IllegalArgumentException(
            "AdViewEventTracker only supports BANNER or MREC format, got: $adFormat",
        )
    }

    fun trackLoadSuccess(ad: GarsavanAdInternal, consent: ConsentSnapshot) {
        // The caller is not suspended, and an exception from the repository surfaces through the
        // scope rather than to the caller of this method.
        scope.launch {
            // Reports a filled bid. The ad's revenue becomes the winning bid value and its latency
            // the load time, while the network name is sent as the ad source.
            eventRepository.logBidResponseEvent(
                requestId = requestId,
                adLoadId = ad.adLoadId,
                placementTag = ad.placementTag,
                adFormat = placementFormat,
                adSource = ad.networkName,
                cpmFloorAdUnitId = ad.adUnitId,
                isFilled = true,
                unfilledReason = null,
                winningBidValue = ad.revenue,
                creativeId = ad.creativeId,
                isHoldout = isHoldout(),
                initOutcome = initOutcome(),
                latencyMillis = ad.latency,
                placementFormat = placementFormat,
                mediatorCountryCode = mediatorCountryCodeProvider(),
                mediator = mediatorName,
                consent = consent,
            )
        }
    }

    /**
     * latencyMillis defaults to null when the caller has no timing. With no ad object to draw
     * from, the placement tag is sent as an empty string and the source, bid value and creative id
     * as null.
     */
    fun trackLoadFailed(adUnitId: String, adLoadId: String, errorMsg: String, consent: ConsentSnapshot, latencyMillis: Long? = null) {
        scope.launch {
            // Shares the bid-response event with the success path, so isFilled and unfilledReason
            // are what tell the two outcomes apart.
            eventRepository.logBidResponseEvent(
                requestId = requestId,
                adLoadId = adLoadId,
                placementTag = "",
                adFormat = placementFormat,
                adSource = null,
                cpmFloorAdUnitId = adUnitId,
                isFilled = false,
                unfilledReason = errorMsg,
                winningBidValue = null,
                creativeId = null,
                isHoldout = isHoldout(),
                initOutcome = initOutcome(),
                latencyMillis = latencyMillis,
                placementFormat = placementFormat,
                mediatorCountryCode = mediatorCountryCodeProvider(),
                mediator = mediatorName,
                consent = consent,
            )
        }
    }


    /**
     * Sends the ad's revenue as the total amount, the same value the load-success event reports as
     * its winning bid value.
     */
    fun trackRevenue(ad: GarsavanAdInternal, consent: ConsentSnapshot) {
        scope.launch {
            eventRepository.logEstimatedAdRevenueEvent(
                requestId = requestId,
                adLoadId = ad.adLoadId,
                placementTag = ad.placementTag,
                cpmFloorAdUnitId = ad.adUnitId,
                adFormat = placementFormat,
                source = ad.networkName,
                totalAmount = ad.revenue,
                creativeId = ad.creativeId,
                isHoldout = isHoldout(),
                initOutcome = initOutcome(),
                placementFormat = placementFormat,
                mediatorCountryCode = mediatorCountryCodeProvider(),
                mediator = mediatorName,
                consent = consent,
            )
        }
    }

    /**
     * Unlike the load and revenue events, the click event sends a null placement tag and carries
     * no consent, mediator or country code.
     */
    fun trackClicked(ad: GarsavanAdInternal) {
        scope.launch {
            eventRepository.logAdClickedEvent(
                requestId = requestId,
                adLoadId = ad.adLoadId,
                placementTag = null,
                cpmFloorAdUnitId = ad.adUnitId,
                adFormat = placementFormat,
                source = ad.networkName,
                creativeId = ad.creativeId,
                isHoldout = isHoldout(),
                initOutcome = initOutcome(),
            )
        }
    }

    /**
     * The error message comes from the caller. Like the click event, this one has no placement
     * tag, consent or mediator fields.
     */
    fun trackDisplayFailed(ad: GarsavanAdInternal, errorMsg: String) {
        scope.launch {
            eventRepository.logAdShowFailedEvent(
                requestId = requestId,
                adLoadId = ad.adLoadId,
                adFormat = placementFormat,
                source = ad.networkName,
                creativeId = ad.creativeId,
                isHoldout = isHoldout(),
                initOutcome = initOutcome(),
                errorMsg = errorMsg,
                cpmFloorAdUnitId = ad.adUnitId,
            )
        }
    }
}
