/*
 * Builds typed analytics events as extension functions on EventRepository and hands each one to
 * queueEvent, returning queueEvent's Result<Boolean> or discarding it. Every builder calls
 * createBaseEventParams and copies its eventId, appId, eventTime and userId into the event, then
 * maps its own arguments onto event fields. Some nullable strings become empty strings through
 * orEmpty. The track helpers and the cooldown helper pass fixed null or false values for the
 * request-scoped fields to logAdShowFailedEvent or logBidResponseEvent. logCustomEvent checks the
 * event name before it builds anything, and logSessionStartEvent calls refreshSession between
 * building and queueing.
 */
package com.garsavan.ads.internal.repository

import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.internal.backend.model.AdClickedEvent
import com.garsavan.internal.backend.model.AdHiddenEvent
import com.garsavan.internal.backend.model.AdReviewCreativeIdGeneratedEvent
import com.garsavan.internal.backend.model.AdShowFailedEvent
import com.garsavan.internal.backend.model.BidResponseEvent
import com.garsavan.internal.backend.model.CustomEvent
import com.garsavan.internal.backend.model.EstimatedAdRevenueEvent
import com.garsavan.internal.backend.model.FullStateUpdateEvent
import com.garsavan.internal.backend.model.ImpressionEvent
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.InstallEvent
import com.garsavan.internal.backend.model.PartialStateUpdateEvent
import com.garsavan.internal.backend.model.PurchaseEvent
import com.garsavan.internal.backend.model.SessionStartEvent
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.serialization.json.JsonElement

/**
 * Log tag for the GarsavanLogger call that reports a dropped custom event.
 */
private const val TAG = "GarsavanAnalytics"
/**
 * Sent as unfilledReason by logBidRequestSkippedDueToCooldown.
 */
private const val COOLDOWN_SKIP_REASON = "skipped because of cooldown"

/**
 * Every id argument is nullable, so a failure can be reported even when no request, load or ad
 * unit exists. mediationCountryCode is always null here. A null errorMsg becomes an empty
 * unfilledReason, so the field is never null.
 */
suspend fun EventRepository.logAdShowFailedEvent(
    requestId: String?,
    adLoadId: String?,
    adFormat: String,
    source: String?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
    errorMsg: String?,
    cpmFloorAdUnitId: String?,
): Result<Boolean> {
    val baseParams = this.createBaseEventParams()
    val event =
        AdShowFailedEvent(
            eventId = baseParams.eventId,
            appId = baseParams.appId,
            eventTime = baseParams.eventTime,
            userId = baseParams.userId,
            requestId = requestId,
            adLoadId = adLoadId,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = source,
            creativeId = creativeId,
            mediationCountryCode = null,
            isHoldout = isHoldout,
            initOutcome = initOutcome,
            unfilledReason = errorMsg.orEmpty(),
        )
    // The Result from queueEvent is returned unchanged; nothing here catches or retries a queueing
    // failure.
    return queueEvent(event)
}

/**
 * Reports the failure with every request-scoped argument set to null, so only format, holdout
 * flag, init outcome and message reach the event. The Result of logAdShowFailedEvent is dropped,
 * so the caller cannot see whether queueing failed.
 */
suspend fun EventRepository.trackAdShowFailedDueToInitializationError(
    adFormat: String,
    errorMsg: String?,
    initOutcome: InitOutcome?,
    isHoldout: Boolean,
) {
    logAdShowFailedEvent(
        requestId = null,
        adLoadId = null,
        adFormat = adFormat,
        source = null,
        creativeId = null,
        isHoldout = isHoldout,
        initOutcome = initOutcome,
        errorMsg = errorMsg,
        cpmFloorAdUnitId = null,
    )
}

/**
 * Unlike the show-failed event, requestId, adLoadId and cpmFloorAdUnitId are non-null.
 * mediationCountryCode is always null, and placementTag may be null.
 */
suspend fun EventRepository.logAdClickedEvent(
    requestId: String,
    adLoadId: String,
    placementTag: String?,
    cpmFloorAdUnitId: String,
    adFormat: String,
    source: String?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
): Result<Boolean> {
    val baseParams = this.createBaseEventParams()
    val event =
        AdClickedEvent(
            eventId = baseParams.eventId,
            appId = baseParams.appId,
            eventTime = baseParams.eventTime,
            userId = baseParams.userId,
            requestId = requestId,
            adLoadId = adLoadId,
            placementTag = placementTag,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = source,
            creativeId = creativeId,
            mediationCountryCode = null,
            isHoldout = isHoldout,
            initOutcome = initOutcome,
        )

    return queueEvent(event)
}

/**
 * Takes the same arguments and fills the fields exactly as logAdClickedEvent does; only the event
 * class differs.
 */
suspend fun EventRepository.logAdHiddenEvent(
    requestId: String,
    adLoadId: String,
    placementTag: String?,
    cpmFloorAdUnitId: String,
    adFormat: String,
    source: String?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
): Result<Boolean> {
    val baseParams = this.createBaseEventParams()
    val event =
        AdHiddenEvent(
            eventId = baseParams.eventId,
            appId = baseParams.appId,
            eventTime = baseParams.eventTime,
            userId = baseParams.userId,
            requestId = requestId,
            adLoadId = adLoadId,
            placementTag = placementTag,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = source,
            creativeId = creativeId,
            mediationCountryCode = null,
            isHoldout = isHoldout,
            initOutcome = initOutcome,
        )

    return queueEvent(event)
}

/**
 * Unlike the click and hidden events, this one passes the caller's mediatorCountryCode through as
 * mediationCountryCode and has no placementTag.
 */
suspend fun EventRepository.logAdReviewCreativeIdGeneratedEvent(
    requestId: String?,
    adLoadId: String?,
    cpmFloorAdUnitId: String?,
    adFormat: String,
    source: String?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
    mediatorCountryCode: String?,
): Result<Boolean> {
    val baseParams = this.createBaseEventParams()
    val event =
        AdReviewCreativeIdGeneratedEvent(
            eventId = baseParams.eventId,
            appId = baseParams.appId,
            eventTime = baseParams.eventTime,
            userId = baseParams.userId,
            requestId = requestId,
            adLoadId = adLoadId,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = source,
            creativeId = creativeId,
            isHoldout = isHoldout,
            initOutcome = initOutcome,
            mediationCountryCode = mediatorCountryCode,
        )

    return queueEvent(event)
}

/**
 * A null placementFormat or mediator becomes "", while totalAmount, overrideBidFloor and
 * isFallback stay null when absent. isFallback is stored as isFallbackAdUnit. hasUserConsent and
 * doNotSell come from the snapshot passed in, so they reflect consent at the moment the caller
 * captured it.
 */
suspend fun EventRepository.logEstimatedAdRevenueEvent(
    requestId: String,
    adLoadId: String,
    placementTag: String?,
    cpmFloorAdUnitId: String,
    adFormat: String,
    source: String?,
    totalAmount: Double?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
    placementFormat: String?,
    mediatorCountryCode: String?,
    mediator: String?,
    consent: ConsentSnapshot,
    overrideBidFloor: Double? = null,
    isFallback: Boolean? = null,
): Result<Boolean> {
    val baseParams = this.createBaseEventParams()
    val estimatedAdRevenueEvent =
        EstimatedAdRevenueEvent(
            eventId = baseParams.eventId,
            appId = baseParams.appId,
            eventTime = baseParams.eventTime,
            userId = baseParams.userId,
            requestId = requestId,
            adLoadId = adLoadId,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = source,
            creativeId = creativeId,
            mediationCountryCode = mediatorCountryCode,
            isHoldout = isHoldout,
            initOutcome = initOutcome,
            totalAmount = totalAmount,
            placementFormat = placementFormat.orEmpty(),
            placementTag = placementTag,
            mediator = mediator.orEmpty(),
            overrideBidFloor = overrideBidFloor,
            isFallbackAdUnit = isFallback,
            hasUserConsent = consent.hasUserConsent,
            doNotSell = consent.doNotSell,
        )

    return queueEvent(estimatedAdRevenueEvent)
}

/**
 * adSource and latencyMillis go to the event's fields of the same names. Consent flags are read
 * from the given snapshot.
 */
suspend fun EventRepository.logBidResponseEvent(
    requestId: String?,
    adLoadId: String?,
    placementTag: String?,
    adFormat: String,
    adSource: String?,
    cpmFloorAdUnitId: String?,
    isFilled: Boolean,
    unfilledReason: String?,
    winningBidValue: Double?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
    latencyMillis: Long?,
    placementFormat: String?,
    mediatorCountryCode: String?,
    mediator: String?,
    consent: ConsentSnapshot,
    overrideBidFloor: Double? = null,
    isFallback: Boolean? = null,
): Result<Boolean> {
    val baseParams = this.createBaseEventParams()

    // Unlike logAdShowFailedEvent, unfilledReason is passed as given and may stay null; only
    // placementFormat and mediator go through orEmpty.
    val event =
        BidResponseEvent(
            eventId = baseParams.eventId,
            appId = baseParams.appId,
            eventTime = baseParams.eventTime,
            userId = baseParams.userId,
            requestId = requestId,
            adLoadId = adLoadId,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = adSource,
            creativeId = creativeId,
            mediationCountryCode = mediatorCountryCode,
            isHoldout = isHoldout,
            initOutcome = initOutcome,
            isFilled = isFilled,
            unfilledReason = unfilledReason,
            winningBidValue = winningBidValue,
            latencyMillis = latencyMillis,
            placementFormat = placementFormat.orEmpty(),
            placementTag = placementTag,
            mediator = mediator.orEmpty(),
            overrideBidFloor = overrideBidFloor,
            isFallbackAdUnit = isFallback,
            hasUserConsent = consent.hasUserConsent,
            doNotSell = consent.doNotSell,
        )

    // When isFilled is true, unfilledReason is still copied as given; nothing here checks it
    // against isFilled or winningBidValue.
    return queueEvent(event)
}

/**
 * Records the failure as an unfilled bid response (isFilled false) with errorMsg as the reason.
 * adFormat is reused as placementFormat, so a call with adFormat "banner" yields placementFormat
 * "banner". overrideBidFloor and isFallback take their null defaults. The Result is discarded.
 */
suspend fun EventRepository.trackSequentialCallDueToInitializationError(
    adFormat: String,
    errorMsg: String?,
    initOutcome: InitOutcome?,
    isHoldout: Boolean,
    mediator: String?,
    consent: ConsentSnapshot,
) {
    // All request ids, source, creative, latency and winning bid are null because there is no
    // request to describe.
    logBidResponseEvent(
        requestId = null,
        adLoadId = null,
        placementTag = null,
        adFormat = adFormat,
        adSource = null,
        cpmFloorAdUnitId = null,
        isFilled = false,
        unfilledReason = errorMsg,
        winningBidValue = null,
        creativeId = null,
        isHoldout = isHoldout,
        initOutcome = initOutcome,
        latencyMillis = null,
        placementFormat = adFormat,
        mediatorCountryCode = null,
        mediator = mediator,
        consent = consent,
    )
}

/**
 * Carries no ad-request ids or consent flags; placement and customPayload default to null.
 */
suspend fun EventRepository.logImpressionEvent(
    value: Double,
    type: String,
    mediator: String,
    source: String,
    placement: String? = null,
    customPayload: Map<String, JsonElement>? = null,
): Result<Boolean> {
    val baseParams = this.createBaseEventParams()
    val event = ImpressionEvent(
        eventId = baseParams.eventId,
        appId = baseParams.appId,
        eventTime = baseParams.eventTime,
        userId = baseParams.userId,
        value = value,
        type = type,
        mediator = mediator,
        source = source,
        placement = placement,
        customPayload = customPayload,
    )
    return queueEvent(event)
}

/**
 * currency is stored as currencyCode and amount as totalAmount. errorCode, referenceId and
 * customPayload default to null.
 */
suspend fun EventRepository.logPurchaseEvent(
    productId: String,
    currency: String,
    amount: Double,
    status: String,
    errorCode: String? = null,
    referenceId: String? = null,
    customPayload: Map<String, JsonElement>? = null,
): Result<Boolean> {
    val baseParams = this.createBaseEventParams()
    val event = PurchaseEvent(
        eventId = baseParams.eventId,
        appId = baseParams.appId,
        eventTime = baseParams.eventTime,
        userId = baseParams.userId,
        productId = productId,
        currencyCode = currency,
        totalAmount = amount,
        status = status,
        errorCode = errorCode,
        referenceId = referenceId,
        customPayload = customPayload,
    )
    return queueEvent(event)
}

/**
 * Builds the event the same way as logFullStateUpdateEvent; the event class is the only
 * difference. An empty attributes map is still queued.
 */
suspend fun EventRepository.logPartialStateUpdateEvent(
    attributes: Map<String, JsonElement>,
): Result<Boolean> {
    val baseParams = this.createBaseEventParams()
    val event =
        PartialStateUpdateEvent(
            eventId = baseParams.eventId,
            appId = baseParams.appId,
            eventTime = baseParams.eventTime,
            userId = baseParams.userId,
            userStateAttributes = attributes,
        )
    return queueEvent(event)
}

/**
 * The attributes map goes into userStateAttributes as is; this function does no filtering or
 * merging.
 */
suspend fun EventRepository.logFullStateUpdateEvent(
    attributes: Map<String, JsonElement>,
): Result<Boolean> {
    val baseParams = this.createBaseEventParams()
    val event =
        FullStateUpdateEvent(
            eventId = baseParams.eventId,
            appId = baseParams.appId,
            eventTime = baseParams.eventTime,
            userId = baseParams.userId,
            userStateAttributes = attributes,
        )
    return queueEvent(event)
}

suspend fun EventRepository.logSessionStartEvent(
    customPayload: Map<String, JsonElement>? = null,
): Result<Boolean> {
    val baseParams = this.createBaseEventParams()
    val event = SessionStartEvent(
        eventId = baseParams.eventId,
        appId = baseParams.appId,
        eventTime = baseParams.eventTime,
        userId = baseParams.userId,
        customPayload = customPayload,
    )
    // refreshSession runs after createBaseEventParams has filled the event and before queueEvent,
    // so the event keeps the base values captured before the refresh. Moving this call above the
    // builder may change which values the event carries.
    refreshSession()
    return queueEvent(event)
}

suspend fun EventRepository.logInstallEvent(
    customPayload: Map<String, JsonElement>? = null,
): Result<Boolean> {
    val baseParams = this.createBaseEventParams()
    // Only appVersion is read from the environment attributes.
    val environmentAttributes = this.getEnvironmentAttributes()
    val event = InstallEvent(
        eventId = baseParams.eventId,
        appId = baseParams.appId,
        eventTime = baseParams.eventTime,
        userId = baseParams.userId,
        appVersion = environmentAttributes.appVersion,
        customPayload = customPayload,
    )
    return queueEvent(event)
}

suspend fun EventRepository.logCustomEvent(
    eventType: String,
    properties: Map<String, JsonElement>? = null,
): Result<Boolean> {
    // Requires one or more lowercase letters, then groups of one uppercase letter followed by zero
    // or more lowercase letters. For example, "levelComplete" and "levelUP" match. "LevelComplete"
    // fails on the leading capital, "level2" fails on the digit, "level_up" fails on the
    // underscore, and an empty string fails because [a-z]+ needs at least one letter. The Regex is
    // built anew on every call.
    val eventNameRegex = Regex("^[a-z]+(?:[A-Z][a-z]*)*$")
    if (!eventNameRegex.matches(eventType)) {
        val message = "Custom eventType '$eventType' is invalid. Must contain only letters in camelCase"
        GarsavanLogger.error(TAG, "Event dropped: $message")
        // A rejected name returns failure before createBaseEventParams or queueEvent runs, so
        // nothing is queued. The error is also logged under TAG.
        return Result.failure(IllegalArgumentException(message))
    }

    val baseParams = this.createBaseEventParams()
    val event =
        CustomEvent(
            eventType = eventType,
            eventId = baseParams.eventId,
            appId = baseParams.appId,
            eventTime = baseParams.eventTime,
            userId = baseParams.userId,
            customPayload = properties,
        )

    return queueEvent(event)
}

/**
 * Logs an unfilled [BidResponseEvent] for a bid request that was skipped
 * because of a cooldown.
 */
suspend fun EventRepository.logBidRequestSkippedDueToCooldown(
    requestId: String?,
    adUnitId: String?,
    adFormat: String,
    mediator: String?,
    mediatorCountryCode: String?,
    initOutcome: InitOutcome?,
    consent: ConsentSnapshot,
): Result<Boolean> {
    // Unlike the track helpers, this returns logBidResponseEvent's Result. isHoldout is always
    // false, adUnitId is stored as cpmFloorAdUnitId, and adFormat doubles as placementFormat. The
    // reason is the fixed cooldown string, so every skip has the same unfilledReason.
    return logBidResponseEvent(
        requestId = requestId,
        adLoadId = null,
        placementTag = null,
        adFormat = adFormat,
        adSource = null,
        cpmFloorAdUnitId = adUnitId,
        isFilled = false,
        unfilledReason = COOLDOWN_SKIP_REASON,
        winningBidValue = null,
        creativeId = null,
        isHoldout = false,
        initOutcome = initOutcome,
        latencyMillis = null,
        placementFormat = adFormat,
        mediatorCountryCode = mediatorCountryCode,
        mediator = mediator,
        consent = consent,
        overrideBidFloor = null,
        isFallback = null,
    )
}
